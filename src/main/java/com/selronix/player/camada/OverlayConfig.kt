package com.selronix.player.camada

import p4.c_2

/** A layout's `overlay` block: how the layout sits over the content. */
data class OverlayConfig(
    @c_2("mode") val mode: String?,
)
