package com.selronix.player.layout.models

import com.google.gson.f_2

import p4.c_2

data class AreaContent(
    @c_2("type") val type: String,
    @c_2("media_id") val mediaId: String?,
    @c_2("url") var url: String?,
    @c_2("duration") val duration: Int?,
    @c_2("description") val description: String?,
    @c_2("audio") val audio: Boolean?,
    @c_2("width") val width: Int?,
    @c_2("height") val height: Int?,
    @c_2("backgroundColor") val backgroundColor: String?,
    @c_2("objects") val objects: List<f_2>?
) {
    /**
     * A missing duration falls back to 10 seconds, so duration 15 gives 15000 ms and null gives
     * 10000 ms.
     */
    val durationMs: Long get() = (duration ?: 10) * 1000L
    /**
     * Type checks ignore case, so "video" and "VIDEO" both count as video.
     */
    fun isFabric(): Boolean = type.equals("FABRIC", ignoreCase = true)
    fun isImage(): Boolean = type.equals("IMAGE", ignoreCase = true)
    fun isVideo(): Boolean = type.equals("VIDEO", ignoreCase = true)
    fun isWeb(): Boolean = type.equals("WEB", ignoreCase = true)
}
