package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

// ── report_error.php ─────────────────────────────────────────────────────────
data class ReportErrorRequest(
    @SerializedName("media_id")      val mediaId:      String? = null,
    @SerializedName("layout_id")     val layoutId:     String? = null,
    @SerializedName("url")           val url:          String? = null,
    @SerializedName("error_type")    val errorType:    String,                // obrigatório
    @SerializedName("error_message") val errorMessage: String,                // obrigatório
    @SerializedName("extra")         val extra:        Map<String, Any>? = null,
)
