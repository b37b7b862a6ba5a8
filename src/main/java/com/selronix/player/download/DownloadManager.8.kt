package com.selronix.player.download

import android.content.Context
import android.util.Log
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.api.MediaItem
import app.autostart.MediaStorage
import app.overlay.OverlayManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "DownloadManager"

class DownloadManager(
    private val context: Context,
    private val dao: AppDao,
    private val scope: CoroutineScope
) {
    // Pending items to download
    private val pendingItems = mutableListOf<MediaItem>()
    /**
     * Guards pendingItems and priorityIds together.
     */
    private val pendingMutex = Mutex()
    
    // Currently processing items
    private val processingIds = mutableSetOf<String>()
    /**
     * Guards processingIds.
     */
    private val processingMutex = Mutex()
    
    // Priority tracking
    private var priorityIds: List<String> = emptyList()
    
    // Overall progress
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))
    
    // Active downloads count
    private val _activeDownloads = MutableStateFlow(0)
    
    // Individual file download progress
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())

    /**
     * Validate size of downloaded file
     */
    private fun validateDownloadedSize(item: MediaItem, downloadedSize: Long, headerSize: Long): Boolean {
        // An empty download is rejected even when both reported sizes are zero.
        if (downloadedSize == 0L) {
            Log.w(TAG, "Downloaded 0 bytes for ${item.id}")
            return false
        }
        
        // A null fileSize is treated like 0, so the header check below applies.
        val apiSize = item.fileSize ?: 0L
        if (apiSize == 0L) {
             if (headerSize > 0 && downloadedSize != headerSize) {
                 // Allow a small variance against the header size
                 val tolerance = minOf((headerSize * 0.05).toLong(), 4096L)
                 if (kotlin.math.abs(downloadedSize - headerSize) > tolerance) {
                     Log.w(TAG, "Size mismatch with header: expected=$headerSize, got=$downloadedSize")
                     return false
                 }
             }
             return true // API size missing, header matched or not present -> OK
        }
        
        // The allowed drift is 10% of the API size, capped at 10240 bytes. For example, 50,000
        // allows 5,000, while 1,000,000 is capped at 10,240.
        val tolerance = minOf((apiSize * 0.10).toLong(), 10240L)
        if (Math.abs(downloadedSize - apiSize) > tolerance) {
            // Fallback: If Header matches Downloaded size, trust it
            if (headerSize > 0 && downloadedSize == headerSize) {
                Log.w(TAG, "Size mismatch with API ($apiSize) but matches header ($headerSize). Accepting.")
                return true
            }

            Log.w(TAG, "Size validation failed: api=$apiSize, header=$headerSize, downloaded=$downloadedSize")
            return false
        }
        
        return true
    }

    /**
     * Deletes cached media that is no longer active, keeping scheduled items that have not
     * expired yet. An empty list of active media clears all downloads.
     */
    suspend fun cleanupObsoleteFiles(activeMediaIds: List<String>, expiryDates: Map<String, String>) = withContext(Dispatchers.IO) {
        val cachedList = dao.getAllMedia()
        
        // This path clears everything without the current-media check applied in the loop below.
        if (activeMediaIds.isEmpty()) {
            Log.w(TAG, "🗑️ Manifest empty - clearing ALL cached media")
            clearAllDownloads()
            return@withContext
        }
        
        var removed = 0
        var preservedScheduled = 0
        // Expiry strings are read in the device's default time zone and must match this pattern
        // exactly, or they count as unparsable.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val now = Date()
        
        cachedList.forEach { cached ->
            // Skip the media currently in use
            if (OverlayManager.isCurrentMedia(cached.mediaId)) return@forEach
            
            // Keep if it is in current manifest
            if (activeMediaIds.contains(cached.mediaId)) return@forEach
            
            // Check if it's a scheduled item (future expiry)
            val expiry = expiryDates[cached.mediaId]
            
            // If there is no expiry date, it is not scheduled and may be deleted
            if (!expiry.isNullOrEmpty()) {
                 try {
                    val expiryDate = format.parse(expiry)
                    if (expiryDate != null && now.before(expiryDate)) {
                        // Keep scheduled files even if not currently in active list
                        preservedScheduled++
                        Log.d(TAG, "📅 Preserving scheduled media: ${cached.mediaId} (expires: $expiry)")
                        return@forEach
                    }
                 } catch (e: Exception) {
                     // An unparsable expiry date allows cleanup
                 }
            }
            // If expiry is null or empty, allow deletion
            
            // Delete from filesystem
            try {
                val file = File(cached.filePath)
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cleaning up ${cached.mediaId}", e)
                return@forEach // Skip DB deletion if file deletion fails
            }

            try {
                // Layout files go before the DB row, so if either step throws, the row stays and
                // the item is retried on the next cleanup.
                deleteLayoutContentFiles(cached.mediaId)
                dao.deleteMedia(cached.mediaId)
                removed++
                Log.d(TAG, "🗑️ Deleted obsolete media: ${cached.mediaId}")
            } catch (ex: Exception) {
                Log.e(TAG, "Error cleaning up ${cached.mediaId}", ex)
            }
        }
        
        Log.d(TAG, "Cleanup finished. Removed $removed, preserved $preservedScheduled scheduled items.")
        // Recomputes progress so the counts reflect the removed rows.
        updateProgress()
    }
    
    /**
     * Clear all pending and active downloads, delete files
     */
    suspend fun clearAllDownloads(): Int = withContext(Dispatchers.IO) {
        Log.w(TAG, "🗑️ CLEARING ALL DOWNLOADS")
        
        try {
            // Clear queues
            pendingMutex.withLock {
                pendingItems.clear()
                priorityIds = emptyList()
            }
            
            processingMutex.withLock {
                processingIds.clear()
            }
            
            // Delete files from cache
            val cached = dao.getAllMedia()
            cached.forEach { media ->
                try {
                    // A failed file delete is logged per file, so the remaining files and the DB
                    // rows are still cleared.
                    File(media.filePath).delete()
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting file: ${media.filePath}", e)
                }
            }
            
            // Clear layout content files
            try {
                val layoutsDir = MediaStorage.getLayoutsDir(context)
                layoutsDir.listFiles()?.forEach { file ->
                    file.delete()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error clearing layout contents", e)
            }
            
            dao.deleteAllMedia()
            
            // Progress is reset only after the rows are gone, so observers never see zero counts
            // alongside stale entries.
            _activeFileProgress.emit(emptyMap())
            _downloadProgress.emit(DownloadProgress(0, 0, 0, 0f))
            _activeDownloads.emit(0)
            
            Log.d(TAG, "✅ All downloads cleared")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing downloads", e)
        }
    }

}
