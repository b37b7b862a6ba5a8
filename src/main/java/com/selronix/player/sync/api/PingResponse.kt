package com.selronix.player.sync.api

import p4.c_2

/**
 * Every field is nullable, and only serverTimeMs gets a null default when constructed directly.
 */
data class PingResponse(
    @c_2("message")        val message:      String?,
    @c_2("station_id")     val stationId:    String?,
    @c_2("timestamp")      val timestamp:    Long?,
    @c_2("next_ping")      val nextPing:     Long?,
    @c_2("server_time_ms") val serverTimeMs: Long? = null,
    @c_2("data")           val data:         PingData?,
)
