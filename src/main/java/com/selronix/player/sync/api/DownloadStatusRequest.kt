package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/** Resultado do download de uma mídia; os campos de erro só vão nas falhas. */
data class DownloadStatusRequest(
    @SerializedName("token")         val token:        String,
    @SerializedName("media_id")      val mediaId:      String,
    @SerializedName("status")        val status:       String,
    @SerializedName("file_size")     val fileSize:     Long? = null,
    @SerializedName("playlist_id")   val playlistId:   String? = null,
    @SerializedName("error_type")    val errorType:    String? = null,
    @SerializedName("error_message") val errorMessage: String? = null,
    @SerializedName("url")           val url:          String? = null,
    @SerializedName("retry_count")   val retryCount:   Int? = null,
)
