package com.selronix.player.persistence

/**
 * One downloaded (or downloading) media file: a row of the `media_cache` table.
 * status: "downloading", "completed", "error", "pending_retry" or "failed_permanent".
 */
data class MediaCache(
    val mediaId: String,
    val fileName: String,
    val filePath: String,
    val fileSize: Long,
    val actualSize: Long,
    val status: String,
    val downloadedAt: Long,
    val checksum: String?,
    val layoutVersion: Int?,
    val contentUpdatedAt: String?,
    val isDynamicContent: Boolean,
    val serverUrl: String,
    val serverUpdatedAt: String?,
    val retryCount: Int,
    val downloadedBytes: Long = 0L,
    val lastDownloadTime: Long = 0L,
)
