/*
 * Top-level layout record built by Gson from JSON, tying screen and sync settings to its areas,
 * with overlay and audio track optional and null by default.
 */
package com.selronix.player.layout.models

import com.selronix.player.camada.AudioTrack
import com.selronix.player.camada.OverlayConfig

import com.google.gson.annotations.SerializedName

/**
 * sourceMediaId and sourceMediaPosition have no SerializedName, so Gson maps them by their Kotlin
 * names, and being var they can be set after parsing.
 */
data class Layout(
    @SerializedName("layout_id") val layoutId: String,
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String,
    @SerializedName("priority") val priority: Int,
    @SerializedName("active") val active: Boolean,
    @SerializedName("screen_config") val screenConfig: ScreenConfig,
    @SerializedName("sync_rules") val syncRules: SyncRules,
    @SerializedName("areas") val areas: List<LayoutArea>,
    @SerializedName("overlay") val overlay: OverlayConfig? = null,
    @SerializedName("audio_track") val audioTrack: AudioTrack? = null,
    // Mídia de origem
    var sourceMediaId: String = "",
    var sourceMediaPosition: Int = 0
)
