package com.selronix.player.sync.api

import json.JsonField

/**
 * If omitted, configCheck defaults to 1 and deviceInfo to null.
 */
data class TelemetryAccess(
    @JsonField("device_info") val deviceInfo: Map<String, Any>? = null,
    @JsonField("config_check") val configCheck: Int = 1
)
