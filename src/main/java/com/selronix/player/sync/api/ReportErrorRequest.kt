package com.selronix.player.sync.api

import p4.c_2

// ── report_error.php ─────────────────────────────────────────────────────────
data class ReportErrorRequest(
    @c_2("media_id")      val mediaId:      String? = null,
    @c_2("layout_id")     val layoutId:     String? = null,
    @c_2("url")           val url:          String? = null,
    @c_2("error_type")    val errorType:    String,                // obrigatório
    @c_2("error_message") val errorMessage: String,                // obrigatório
    @c_2("extra")         val extra:        Map<String, Any>? = null,
)
