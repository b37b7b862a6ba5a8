package com.selronix.player.sync.api

import com.google.gson.i_2
import json.JsonField

/**
 * If omitted, platform defaults to "android" and heartbeat to null.
 */
data class TelemetryRequest(
    @JsonField("token") val token: String,
    @JsonField("app_version") val appVersion: String,
    @JsonField("platform") val platform: String = "android",
    @JsonField("access") val access: TelemetryAccess,
    @JsonField("heartbeat") val heartbeat: i_2? = null
)
