package com.selronix.player.sync.api

import p4.c_2

/** Resultado do download de uma mídia; os campos de erro só vão nas falhas. */
data class DownloadStatusRequest(
    @c_2("token")         val token:        String,
    @c_2("media_id")      val mediaId:      String,
    @c_2("status")        val status:       String,
    @c_2("file_size")     val fileSize:     Long? = null,
    @c_2("playlist_id")   val playlistId:   String? = null,
    @c_2("error_type")    val errorType:    String? = null,
    @c_2("error_message") val errorMessage: String? = null,
    @c_2("url")           val url:          String? = null,
    @c_2("retry_count")   val retryCount:   Int? = null,
)
