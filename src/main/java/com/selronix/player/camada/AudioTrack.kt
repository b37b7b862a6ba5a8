package com.selronix.player.camada

import p4.c_2

/** A layout's `audio_track` ("rádio indoor"): the audio sequence and its volume (0-100). */
data class AudioTrack(
    @c_2("contents") val contents: List<AudioItem?>?,
    @c_2("volume") val volume: Int?,
)
