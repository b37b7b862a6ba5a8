package com.selronix.player.camada

import p4.c_2

/**
 * One item of an audio track: a file to download ("arquivo") or a live stream ("stream");
 * kind "spot" marks an advert. duration is in seconds; start and expires bound when it may play.
 * url becomes a file:// URL once the file is downloaded.
 */
data class AudioItem(
    @c_2("type") val type: String?,
    @c_2("media_id") val mediaId: String?,
    @c_2("url") var url: String?,
    @c_2("duration") val duration: Int?,
    @c_2("description") val description: String?,
    @c_2("kind") val kind: String?,
    @c_2("start") val start: String?,
    @c_2("expires") val expires: String?,
) {
    val isArquivo: Boolean get() = type.equals("arquivo", ignoreCase = true)
    val isStream: Boolean get() = type.equals("stream", ignoreCase = true)
}
