package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

/**
 * Área dentro de un layout (ventana de contenido).
 *
 * Admite tanto un único contenido (content) como una lista de contenidos (contents).
 */
data class LayoutArea(
    @SerializedName("area_id")
    val areaId: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("position")
    val position: AreaPosition,

    @SerializedName("z_index")
    val zIndex: Int,

    @SerializedName("border")
    val border: AreaBorder?,

    // Contenido único
    @SerializedName("content")
    val singleContent: AreaContent?,

    // Varios contenidos
    @SerializedName("contents")
    val multiContents: List<AreaContent>?,

    @SerializedName("fit")
    val fit: String? = null,

    @SerializedName("corner_radius")
    val cornerRadius: Int? = null,

    @SerializedName("transition")
    val transition: String? = null,

    @SerializedName("bg_color")
    val bgColor: String? = null,

    @SerializedName("bg_opacity")
    val bgOpacity: Int? = null,
) {
    /** Lista de contenidos para esta área (unifica content y contents) */
    val contents: List<AreaContent>
        get() = multiContents ?: listOfNotNull(singleContent)
}
