package com.selronix.player.layout.models

import p4.c_2

/**
 * Properties are read-only, so a changed border needs copy() to build a new instance.
 */
data class AreaBorder(
    @c_2("width") val width: Int,
    @c_2("color") val color: String,
    @c_2("radius") val radius: Int,
    @c_2("style") val style: String,
    @c_2("perfectFit") val perfectFit: Boolean
)
