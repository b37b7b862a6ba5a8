package com.selronix.player.sync.api

import p4.c_2

/**
 * Every field is nullable, so missing keys arrive as null. Callers must null-check, including
 * stationEnabled and paymentStatus.
 */
data class AccessResponse(
    @c_2("message")
    val message: String?,
    
    @c_2("station_id")
    val stationId: String?,
    
    @c_2("station_enabled")
    val stationEnabled: Boolean?,
    
    @c_2("payment_status")
    val paymentStatus: Boolean?,
    
    @c_2("expires")
    val expires: String?,
    
    @c_2("server_time_ms")
    val serverTimeMs: Long? = null,
    
    @c_2("data")
    val data: AccessData?
)
