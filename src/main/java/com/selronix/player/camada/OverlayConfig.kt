package com.selronix.player.camada

import com.google.gson.annotations.SerializedName

/** A layout's `overlay` block: how the layout sits over the content. */
data class OverlayConfig(
    @SerializedName("mode") val mode: String?,
)
