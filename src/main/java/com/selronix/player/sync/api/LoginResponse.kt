package com.selronix.player.sync.api

import p4.c_2

/**
 * Every field is nullable, so callers must check token and data before using them.
 */
data class LoginResponse(
    @c_2("token") val token: String?,
    @c_2("station_id") val stationId: String?,
    @c_2("message") val message: String?,
    @c_2("city") val city: String?,
    @c_2("state") val state: String?,
    @c_2("data") val data: LoginData?
)
