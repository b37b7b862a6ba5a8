package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * stationId may be null. An empty logs list still serializes as [].
 */
data class AppLogsRequest(
    @SerializedName("token")
    val token: String,

    @SerializedName("station_id")
    val stationId: String?,

    @SerializedName("logs")
    val logs: List<LogEntry>
)
