package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

/**
 * Posição e tamanho da área em pixels da resolução do layout (screen_config.resolution).
 * Float: o editor pode mandar valores fracionários.
 */
data class AreaPosition(
    @SerializedName("x") val x: Float,
    @SerializedName("y") val y: Float,
    @SerializedName("width") val width: Float,
    @SerializedName("height") val height: Float
)
