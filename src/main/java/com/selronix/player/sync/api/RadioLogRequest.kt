package com.selronix.player.sync.api

import p4.c_2

// ── radio_log.php ───────────────────────────────────────────────────────────
data class RadioLogRequest(
    @c_2("token") val token: String,
    @c_2("plays") val plays: List<RadioPlay>,
)
