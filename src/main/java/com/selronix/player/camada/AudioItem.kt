package com.selronix.player.camada

import com.google.gson.annotations.SerializedName

/**
 * One item of an audio track: a file to download ("arquivo") or a live stream ("stream");
 * kind "spot" marks an advert. duration is in seconds; start and expires bound when it may play.
 * url becomes a file:// URL once the file is downloaded.
 */
data class AudioItem(
    @SerializedName("type") val type: String?,
    @SerializedName("media_id") val mediaId: String?,
    @SerializedName("url") var url: String?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("description") val description: String?,
    @SerializedName("kind") val kind: String?,
    @SerializedName("start") val start: String?,
    @SerializedName("expires") val expires: String?,
) {
    val isArquivo: Boolean get() = type.equals("arquivo", ignoreCase = true)
    val isStream: Boolean get() = type.equals("stream", ignoreCase = true)
}
