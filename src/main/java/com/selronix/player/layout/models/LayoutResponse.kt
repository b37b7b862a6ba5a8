package com.selronix.player.layout.models

import p4.c_2

/**
 * Respuesta con la lista de layouts
 */
data class LayoutResponse(
    @c_2("layouts")
    val layouts: List<Layout>
)
