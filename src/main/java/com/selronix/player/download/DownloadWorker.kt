package com.selronix.player.download

import android.util.Log
import com.selronix.player.sync.api.MediaItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun DownloadManager.runDownloadWorker(workerId: Int) {
    Log.d("DownloadManager", "Worker #$workerId started")

    while (true) {
        try {
            // Attendre un signal, au plus 30s
            withTimeoutOrNull(30000) {
                downloadSignal.receive()
            }

            if (activeDownloadCount.get() >= currentConcurrentLimit) {
                // Attente active plus longue si limite atteinte
                delay(if (isPlaybackMode) 2000 else 500)
                continue
            }

            val item: MediaItem = getNextItem() ?: continue

            // Atomic check-and-add + processingIds.add() BEFORE acquire()
            // This prevents the same item from being processed by multiple workers
            var alreadyProcessing = false
            processingMutex.withLock {
                if (processingIds.contains(item.id)) {
                    alreadyProcessing = true
                } else {
                    processingIds.add(item.id)
                }
            }
            if (alreadyProcessing) {
                Log.d("DownloadManager", "⏭️ Skipping ${item.id} (already processing)")
                continue
            }

            downloadSemaphore.acquire()

            // ⚠️ SÉCURITÉ : Vérifier à nouveau si on n'a pas dépassé la limite après le lock
            if (activeDownloadCount.incrementAndGet() > currentConcurrentLimit) {
                activeDownloadCount.decrementAndGet()
                downloadSemaphore.release()

                // Remettre l'item en tête de liste et retirer de processingIds
                processingMutex.withLock {
                    processingIds.remove(item.id)
                }
                pendingMutex.withLock {
                    // Re-inserted at index 0 so the item keeps its place ahead of newer ones.
                    pendingItems.add(0, item)
                }
                delay(if (isPlaybackMode) 2000 else 500)
                continue
            }

            try {
                updateProgress()

                // TIMEOUT DYNAMIQUE basé sur la taille du fichier
                val fileSize = item.fileSize ?: DEFAULT_FILE_SIZE_ESTIMATE
                val timeoutMs = calculateDynamicTimeout(fileSize)
                // Integer division, so 90000 ms is logged as 1min.
                val timeoutMinutes = timeoutMs / 60000

                Log.d("DownloadManager", "⏱️ Download timeout for ${item.id}: ${timeoutMinutes}min (file size: ${fileSize / DownloadManager.BYTES_PER_MB}MB)")

                val result = withTimeoutOrNull(timeoutMs) {
                    downloadQueuedItem(item)
                }
                
                // Null means the time limit expired, so the timeout is reported as an error here
                // rather than thrown.
                if (result == null) {
                    Log.e("DownloadManager", "⏰ Download timeout: ${item.id} after ${timeoutMinutes}min")
                    handleDownloadError(item, Exception("Download timeout after ${timeoutMinutes}min"))
                }
            } finally {
                // Runs on success, error, timeout or cancellation, so the count, id and permit are
                // always given back.
                activeDownloadCount.decrementAndGet()

                // Cleanup: remove from processingIds before releasing semaphore
                processingMutex.withLock {
                    processingIds.remove(item.id)
                }

                downloadSemaphore.release()

                updateProgress()

                // Signaler s'il reste du travail
                if (pendingMutex.withLock { pendingItems.isNotEmpty() }) {
                    downloadSignal.trySend(Unit)
                }
            }
        } catch (e: Exception) {
            // Cancellation must propagate so the worker loop stops with its scope; otherwise the
            // catch below would swallow it and keep looping.
            if (e is CancellationException) throw e
            Log.e("DownloadManager", "Worker #$workerId error", e)
            // Pause so a repeating failure does not spin the loop.
            delay(1000)
        }
    }
}
