package com.selronix.player.download

import android.util.Log
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.api.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

private const val TAG = "DownloadManager"

// This file is an excerpt: one part of the DownloadManager class. It covers retrying
// downloads that failed on the network, switching between playback and download modes,
// waiting for a minimum number of downloads, and the progress data holders.
// Members of the class used here, declared in other parts:
//   fun ensureWorkersRunning()
class DownloadManager {
    private val MAX_CONCURRENT_DOWNLOADS: Int
    
    // Reduced download concurrency while in playback mode
    private val PLAYBACK_MODE_CONCURRENT_DOWNLOADS: Int
    /**
     * Written by setPlaybackMode and read by getCurrentConcurrentLimit, possibly on other threads;
     * volatile makes the new value visible there.
     */
    @Volatile
    private var isPlaybackMode: Boolean = false
    private val MAX_RETRIES: Int
    private val MAX_NETWORK_RETRIES: Int // Extra retries allowed for network-related failures
    
    private val dao: AppDao
    private val scope: CoroutineScope
    
    // Overall download progress
    data class DownloadProgress(
        val activeDownloads: Int,
        val totalPending: Int,
        val totalCompleted: Int,
        val averageProgress: Float
    )
    
    data class FileDownloadProgress(
        val mediaId: String,
        val fileName: String,
        val progress: Float,
        val bytesDownloaded: Long,
        val totalBytes: Long
    )
    
    val activeDownloads: StateFlow<Int>
    
    val downloadProgress: StateFlow<DownloadProgress>
    
    // Track progress for individual files
    val activeFileProgress: StateFlow<Map<String, FileDownloadProgress>>
    
    /**
     * Retry downloads that previously failed due to network issues.
     * This should be called when network becomes available again.
     */
    fun retryNetworkFailedDownloads() {
        /**
         * Returns at once; the database work runs in scope, and any exception is only logged,
         * never passed to the caller.
         */
        scope.launch {
            try {
                // Find failed downloads that might have failed due to network
                val failed = dao.getAllMedia()
                    .filter { 
                        (it.status == "error" || it.status == "failed_permanent") && 
                        it.retryCount < MAX_RETRIES + MAX_NETWORK_RETRIES 
                    }
                
                var resetCount = 0
                failed.forEach { media ->
                    // Reset for retry
                    dao.saveMedia(media.copy(status = "pending_retry", retryCount = 0))
                    resetCount++
                }
                
                if (resetCount > 0) {
                    Log.i(TAG, "\uD83D\uDD04 Network restored: reset $resetCount failed downloads for retry")
                    // Ensure workers are running to process them
                    ensureWorkersRunning()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error retrying network-failed downloads", e)
            }
        }
    }
    
    /**
     * Switches between playback mode (throttled) and download mode (full speed).
     * Leaving playback mode makes sure the workers are running again.
     */
    fun setPlaybackMode(isPlaybackMode: Boolean) {
        val wasPlaying = this.isPlaybackMode
        this.isPlaybackMode = isPlaybackMode
        
        // Only a real change acts, so repeated calls with the same value neither log nor restart
        // workers. Workers are restarted only on the switch from playback to download mode.
        if (wasPlaying != isPlaybackMode) {
            Log.d(TAG, "\uD83D\uDCFA Mode changed to: ${if (isPlaybackMode) "PLAYBACK (throttled)" else "DOWNLOAD (full speed)"}")
            // When playback stops, ensure workers resume
            if (!isPlaybackMode) {
                ensureWorkersRunning()
            }
        }
    }
    
    /**
     * Wait until at least [minimumCount] videos are downloaded/verified, or until [timeoutMs] is reached.
     * This supports adaptive waiting - only wait for a minimum buffer, not all videos.
     * 
     * @param videos List of videos to check
     * @param minimumCount Minimum number of videos to wait for
     * @param timeoutMs Maximum time to wait
     * @return true if minimum was reached, false if timeout
     */
    suspend fun waitForMinimumDownloads(
        videos: List<MediaItem>,
        minimumCount: Int,
        timeoutMs: Long
    ): Boolean = withContext(Dispatchers.IO) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Duplicate ids count once. A minimumCount of 0 or less returns true on the first check.
        val ids = videos.map { it.id }.toSet()
        while (true) {
            val ready = dao.getAllMedia().count { it.mediaId in ids && it.status == "completed" }
            if (ready >= minimumCount) return@withContext true
            // The deadline is checked only after a count, so a timeoutMs of 0 still checks once.
            // With 500 ms polling, a result can arrive up to about 500 ms after the deadline.
            if (System.currentTimeMillis() >= deadline) return@withContext false
            delay(500)
        }
        // Never reached; the loop exits only through the returns above.
        @Suppress("UNREACHABLE_CODE")
        false
    }
    
    /**
     * Get current concurrent download limit based on playback mode
     */
    private fun getCurrentConcurrentLimit(): Int = 
        if (isPlaybackMode) PLAYBACK_MODE_CONCURRENT_DOWNLOADS else MAX_CONCURRENT_DOWNLOADS
    
}
