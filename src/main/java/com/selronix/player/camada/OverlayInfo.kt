package com.selronix.player.camada

import com.selronix.player.sync.api.MediaItem
import p4.c_2

/**
 * The manifest's `overlay`: the layout shown above the content on every screen ("camada fixa"),
 * with its audio mode ("baixar", "pausar" or "mudo") and general volume (0-100).
 */
data class OverlayInfo(
    @c_2("media") val media: MediaItem?,
    @c_2("audio_mode") val audioMode: String?,
    @c_2("volume") val volume: Int?,
    @c_2("version") val version: String?,
)
