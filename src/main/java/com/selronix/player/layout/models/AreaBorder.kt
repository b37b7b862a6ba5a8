/*
 * Gson-mapped value holder for the border of a layout area, each field bound to the JSON key of
 * the same name.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

data class AreaBorder(
    @SerializedName("width") val width: Int,
    @SerializedName("color") val color: String,
    @SerializedName("radius") val radius: Int,
    @SerializedName("style") val style: String,
    @SerializedName("perfectFit") val perfectFit: Boolean
)
