package com.selronix.player.camada

import com.google.gson.annotations.SerializedName
import com.selronix.player.sync.api.MediaItem

/**
 * The manifest's `overlay`: the layout shown above the content on every screen ("camada fixa"),
 * with its audio mode ("baixar", "pausar" or "mudo") and general volume (0-100).
 */
data class OverlayInfo(
    @SerializedName("media") val media: MediaItem?,
    @SerializedName("audio_mode") val audioMode: String?,
    @SerializedName("volume") val volume: Int?,
    @SerializedName("version") val version: String?,
)
