package com.selronix.player.layout.models

import com.selronix.player.camada.AudioTrack
import com.selronix.player.camada.OverlayConfig

import p4.c_2

/**
 * sourceMediaId and sourceMediaPosition start as empty and 0 and stay mutable; overlay and
 * audioTrack default to null when absent.
 */
data class Layout(
    @c_2("layout_id") val layoutId: String,
    @c_2("name") val name: String,
    @c_2("version") val version: String,
    @c_2("priority") val priority: Int,
    @c_2("active") val active: Boolean,
    @c_2("screen_config") val screenConfig: ScreenConfig,
    @c_2("sync_rules") val syncRules: SyncRules,
    @c_2("areas") val areas: List<LayoutArea>,
    @c_2("overlay") val overlay: OverlayConfig? = null,
    @c_2("audio_track") val audioTrack: AudioTrack? = null,
    // Mídia de origem
    var sourceMediaId: String = "",
    var sourceMediaPosition: Int = 0
)
