/*
 * Gson reply model in which every field is nullable, so callers must handle any of them missing,
 * including the nested AccessData and AppFlags objects.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class TelemetryResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("station_enabled") val stationEnabled: Boolean?,
    @SerializedName("payment_status") val paymentStatus: Boolean?,
    @SerializedName("server_time_ms") val serverTimeMs: Long? = null,
    @SerializedName("data") val data: AccessData?,
    @SerializedName("flags") val flags: AppFlags? = null
)
