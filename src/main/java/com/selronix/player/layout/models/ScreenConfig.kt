package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

/**
 * Configuración de la pantalla
 */
data class ScreenConfig(
    @SerializedName("resolution")
    val resolution: String,

    @SerializedName("orientation")
    val orientation: String,

    @SerializedName("formato")
    val formato: String
) {
    /** Indica si el layout es vertical, por formato u orientación */
    val isRotatedLayout: Boolean
        get() = formato.uppercase() in listOf("VE", "VD", "V", "VERTICAL", "VERTICAL_LEFT", "VERTICAL_RIGHT") ||
                orientation.startsWith("portrait", ignoreCase = true)
}
