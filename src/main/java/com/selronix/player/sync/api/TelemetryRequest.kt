/*
 * Gson request body that combines a token, the app version, a TelemetryAccess block and an
 * optional raw JsonObject heartbeat; platform is "android" unless a caller passes another value.
 */
package com.selronix.player.sync.api

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class TelemetryRequest(
    @SerializedName("token") val token: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("access") val access: TelemetryAccess,
    @SerializedName("heartbeat") val heartbeat: JsonObject? = null
)
