/*
 * Login reply mapped by Gson from snake_case JSON keys; every field is nullable, so callers must
 * handle absent values.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("token") val token: String?,
    @SerializedName("station_id") val stationId: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("state") val state: String?,
    @SerializedName("data") val data: LoginData?
)
