package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

/**
 * Respuesta con la lista de layouts
 */
data class LayoutResponse(
    @SerializedName("layouts")
    val layouts: List<Layout>
)
