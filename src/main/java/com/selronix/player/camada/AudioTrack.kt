package com.selronix.player.camada

import com.google.gson.annotations.SerializedName

/** A layout's `audio_track` ("rádio indoor"): the audio sequence and its volume (0-100). */
data class AudioTrack(
    @SerializedName("contents") val contents: List<AudioItem?>?,
    @SerializedName("volume") val volume: Int?,
)
