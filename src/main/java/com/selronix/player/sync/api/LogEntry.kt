package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Uma entrada do lote de app_logs.php. Só logType, message e timestamp são obrigatórios.
 */
data class LogEntry(
    @SerializedName("log_type")        val logType:        String,
    @SerializedName("message")         val message:        String,
    @SerializedName("timestamp")       val timestamp:      Long,
    @SerializedName("tag")             val tag:            String? = null,
    @SerializedName("app_version")     val appVersion:     String? = null,
    @SerializedName("android_version") val androidVersion: String? = null,
    @SerializedName("extra_data")      val extraData:      String? = null,
    @SerializedName("stack_trace")     val stackTrace:     String? = null,
)
