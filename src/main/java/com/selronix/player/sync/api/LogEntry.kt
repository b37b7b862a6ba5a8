package com.selronix.player.sync.api

import p4.c_2

/**
 * Uma entrada do lote de app_logs.php. Só logType, message e timestamp são obrigatórios.
 */
data class LogEntry(
    @c_2("log_type")        val logType:        String,
    @c_2("message")         val message:        String,
    @c_2("timestamp")       val timestamp:      Long,
    @c_2("tag")             val tag:            String? = null,
    @c_2("app_version")     val appVersion:     String? = null,
    @c_2("android_version") val androidVersion: String? = null,
    @c_2("extra_data")      val extraData:      String? = null,
    @c_2("stack_trace")     val stackTrace:     String? = null,
)
