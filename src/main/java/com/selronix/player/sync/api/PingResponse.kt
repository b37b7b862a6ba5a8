/*
 * JSON reply of ping.php, as returned by PlayTVApi.ping; @SerializedName maps the snake_case keys,
 * and every field is nullable.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Only serverTimeMs has a default, so code building this object may leave it out.
 */
data class PingResponse(
    @SerializedName("message")        val message:      String?,
    @SerializedName("station_id")     val stationId:    String?,
    @SerializedName("timestamp")      val timestamp:    Long?,
    @SerializedName("next_ping")      val nextPing:     Long?,
    @SerializedName("server_time_ms") val serverTimeMs: Long? = null,
    @SerializedName("data")           val data:         PingData?,
)
