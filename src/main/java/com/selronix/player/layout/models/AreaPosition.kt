package com.selronix.player.layout.models

import p4.c_2

/**
 * Posição e tamanho da área em pixels da resolução do layout (screen_config.resolution).
 * Float: o editor pode mandar valores fracionários.
 */
data class AreaPosition(
    @c_2("x") val x: Float,
    @c_2("y") val y: Float,
    @c_2("width") val width: Float,
    @c_2("height") val height: Float
)
