/*
 * One playback entry in RadioLogRequest.plays; kind, playedAt and durationS are required, the
 * other fields may be null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class RadioPlay(
    @SerializedName("kind")       val kind: String,
    @SerializedName("media_id")   val mediaId: String?,
    @SerializedName("title")      val title: String?,
    @SerializedName("played_at")  val playedAt: Long,
    @SerializedName("duration_s") val durationS: Int,
    @SerializedName("layout_id")  val layoutId: String?,
)
