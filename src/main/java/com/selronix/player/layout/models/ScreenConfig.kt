package com.selronix.player.layout.models

import p4.c_2

/**
 * Configuración de la pantalla
 */
data class ScreenConfig(
    @c_2("resolution")
    val resolution: String,

    @c_2("orientation")
    val orientation: String,

    @c_2("formato")
    val formato: String
) {
    /** Indica si el layout es vertical, por formato u orientación */
    val isRotatedLayout: Boolean
        get() = formato.uppercase() in listOf("VE", "VD", "V", "VERTICAL", "VERTICAL_LEFT", "VERTICAL_RIGHT") ||
                orientation.startsWith("portrait", ignoreCase = true)
}
