package com.selronix.player.sync.api

import p4.c_2

/**
 * stationId may be null. An empty logs list still serializes as [].
 */
data class AppLogsRequest(
    @c_2("token")
    val token: String,

    @c_2("station_id")
    val stationId: String?,

    @c_2("logs")
    val logs: List<LogEntry>
)
