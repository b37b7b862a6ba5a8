package com.selronix.player.sync.api

import json.JsonField

/**
 * All fields are nullable, so a null Boolean can mean "not sent" rather than false.
 */
data class TelemetryResponse(
    @JsonField("message") val message: String?,
    @JsonField("station_enabled") val stationEnabled: Boolean?,
    @JsonField("payment_status") val paymentStatus: Boolean?,
    @JsonField("server_time_ms") val serverTimeMs: Long? = null,
    @JsonField("data") val data: AccessData?,
    @JsonField("flags") val flags: AppFlags? = null
)
