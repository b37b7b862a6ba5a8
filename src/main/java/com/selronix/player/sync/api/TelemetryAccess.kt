/*
 * Access block nested in TelemetryRequest; when built in Kotlin, device_info defaults to null and
 * config_check defaults to 1.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class TelemetryAccess(
    @SerializedName("device_info") val deviceInfo: Map<String, Any>? = null,
    @SerializedName("config_check") val configCheck: Int = 1
)
