package com.selronix.player.layout.models

import p4.c_2

/**
 * Área dentro de un layout (ventana de contenido).
 *
 * Admite tanto un único contenido (content) como una lista de contenidos (contents).
 */
data class LayoutArea(
    @c_2("area_id")
    val areaId: String,

    @c_2("name")
    val name: String,

    @c_2("position")
    val position: AreaPosition,

    @c_2("z_index")
    val zIndex: Int,

    @c_2("border")
    val border: AreaBorder?,

    // Contenido único
    @c_2("content")
    val singleContent: AreaContent?,

    // Varios contenidos
    @c_2("contents")
    val multiContents: List<AreaContent>?,

    @c_2("fit")
    val fit: String? = null,

    @c_2("corner_radius")
    val cornerRadius: Int? = null,

    @c_2("transition")
    val transition: String? = null,

    @c_2("bg_color")
    val bgColor: String? = null,

    @c_2("bg_opacity")
    val bgOpacity: Int? = null,
) {
    /** Lista de contenidos para esta área (unifica content y contents) */
    val contents: List<AreaContent>
        get() = multiContents ?: listOfNotNull(singleContent)
}
