package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

// ── radio_log.php ───────────────────────────────────────────────────────────
data class RadioLogRequest(
    @SerializedName("token") val token: String,
    @SerializedName("plays") val plays: List<RadioPlay>,
)
