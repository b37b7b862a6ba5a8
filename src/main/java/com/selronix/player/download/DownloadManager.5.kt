package com.selronix.player.download

import android.content.Context
import android.os.StatFs
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import resources.StringResources
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class DownloadManager(
    private val context: Context,
    private val dao: AppDao,
    syncApi: SyncApi,
    deviceId: String,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "DownloadManager"
        const val BYTES_PER_MB = 1024 * 1024
    }

    @Volatile private var diskFullState = false
    @Volatile private var lastDiskAlertAt = 0L
    @Volatile private var lastStorageAlertAt = 0L

    private val reporter: DownloadStatusReporter

    private val MAX_RETRIES: Int
    private val MAX_NETWORK_RETRIES: Int  // Network errors get extra retries without counting against main quota
    private val MIN_FREE_DISK_SPACE: Long
    private val STORAGE_ALERT_INTERVAL_MS: Long

    // Minimum retry delay per media (ms)
    private val serverRetryAfterMs = ConcurrentHashMap<String, Long>()

    // Connection failure tracking
    private val consecutiveNetworkFailures = java.util.concurrent.atomic.AtomicInteger(0)

    // Best downloaded bytes per media and how many attempts passed without beating it
    private val bestProgress = ConcurrentHashMap<String, Pair<Long, Int>>()
    private val STAGNANT_PROGRESS_LIMIT: Int  // attempts without new progress before network errors count as retries

    private suspend fun handleDownloadError(item: MediaItem, e: Exception, startBytes: Long = 0L) {
        val cache = dao.getMedia(item.id)

        if (isStoragePermissionError(e)) {
            if (ensureWritableStorage()) {
                Log.w(TAG, "🔁 ${item.id}: sem escrita no destino — armazenamento reconfigurado, re-enfileirando sem contar tentativa")
                if (cache != null) {
                    // Resetting retryCount gives the item a fresh quota once storage has been
                    // reconfigured. If no storage accepts writes, execution falls through to
                    // normal error handling below.
                    dao.saveMedia(cache.copy(status = "pending_retry", retryCount = 0))
                }
                scope.launch {
                    downloadMedia(item)
                }
                return
            }
            Log.e(TAG, "⛔ ${item.id}: nenhum armazenamento aceita escrita")
            val now = System.currentTimeMillis()
            // Throttles the remote storage alert to at most one per STORAGE_ALERT_INTERVAL_MS
            // across all items.
            if (now - lastStorageAlertAt >= STORAGE_ALERT_INTERVAL_MS) {
                lastStorageAlertAt = now
                RemoteLogger.log(
                    "error", "storage",
                    "SEM PERMISSAO DE ESCRITA em nenhum armazenamento (nem externo nem interno). Nao e falha de download nem de rede. Corrigir no aparelho: Configuracoes > Apps > " +
                        context.getString(StringResources.app_name) +
                        " > Armazenamento > Limpar dados (repareia a tela), ou reinstalar o APK."
                )
            }
        }

        val isNetwork = isNetworkError(e)
        val message = e.message?.lowercase() ?: ""
        val isClientError = Regex("http (401|403|404|410)").containsMatchIn(message)
        val isDiskFull = message.contains("insufficient disk space")

        val extension = guessExtension(item.url)
        val fileName = "${item.id}.$extension"
        val targetDir = if (extension.lowercase() == "html") getCONTENT_DIR() else getSTORAGE_DIR()
        val tempFile = File(targetDir, "$fileName.tmp")
        val tempSize = if (tempFile.exists()) tempFile.length() else 0L

        // Takes whichever is larger, the cached count or the temp file on disk, so bytes written
        // after the last save are not lost.
        val downloadedBytes = maxOf(cache?.downloadedBytes ?: 0L, tempSize)
        val actualSize = maxOf(cache?.actualSize ?: 0L, tempSize)
        val filePath = cache?.filePath ?: ""
        val previousRetryCount = cache?.retryCount ?: 0

        // Progress is measured against the offset this attempt started from, not against zero.
        val madeProgress = downloadedBytes > startBytes
        val networkWithoutProgress = isNetwork && !madeProgress

        // Detect attempts that never get beyond the best mark reached so far
        val previousBest = bestProgress[item.id]
        val bestBytes = maxOf(previousBest?.first ?: 0L, downloadedBytes)
        // Stagnation counter: it resets to 0 whenever this attempt beats the stored best and grows
        // by one otherwise. With a best of 800KB, three failures ending at or below 800KB give
        // counts 1, 2, 3.
        val stagnantCount = if (previousBest != null && bestBytes <= previousBest.first) previousBest.second + 1 else 0
        bestProgress[item.id] = bestBytes to stagnantCount
        // Only network errors that did make progress can be stagnant. Network errors with no
        // progress are already counted through networkWithoutProgress.
        val stagnant = isNetwork && madeProgress && stagnantCount >= STAGNANT_PROGRESS_LIMIT
        if (stagnant) {
            Log.w(TAG, "⛔ ${item.id}: progresso estagnado há $stagnantCount tentativas (marca=${bestBytes / 1024}KB) — passando a contar retry")
        }

        // Disk-full and HTTP 401/403/404/410 errors never use up an attempt. Network errors that
        // keep advancing past the best mark don't either, so a slow link can resume without limit.
        val retryCount = if (!isDiskFull && !isClientError && (!isNetwork || networkWithoutProgress || stagnant)) {
            previousRetryCount + 1
        } else {
            previousRetryCount
        }
        // Non-network errors fail permanently at MAX_RETRIES. Network errors without progress, or
        // stagnant ones, get MAX_RETRIES + MAX_NETWORK_RETRIES. Disk-full and client errors never
        // become permanent here.
        val status = if (!isDiskFull && !isClientError &&
            (!isNetwork && retryCount >= MAX_RETRIES ||
                (networkWithoutProgress || stagnant) && retryCount >= MAX_RETRIES + MAX_NETWORK_RETRIES)
        ) {
            "failed_permanent"
        } else {
            "error"
        }
        val errorType = if (isNetwork) "network_error" else "download_error"
        val attemptInfo = if (isNetwork) {
            "network retry (count preserved at $previousRetryCount)"
        } else {
            "attempt $retryCount/$MAX_RETRIES"
        }
        val networkNote = if (isNetwork) " [NETWORK ERROR - won't count as retry]" else ""
        val preservedNote = if (downloadedBytes > 0) " [preserved ${downloadedBytes / 1024}KB]" else ""
        Log.e(TAG, "❌ Download failed ${item.id}: ${e.message} ($attemptInfo)$networkNote$preservedNote")

        if (!isDiskFull) {
            val level = if (!isNetwork && !isClientError) "error" else "warning"
            RemoteLogger.log(
                level, "download",
                "Falha midia ${item.id}: ${e.message ?: "?"}" +
                    (if (isNetwork) " [rede/transiente - vai retomar]" else " [tentativa $retryCount/$MAX_RETRIES]") +
                    (if (downloadedBytes > 0) " [parcial ${downloadedBytes / 1024}KB salvo]" else "")
            )
        }

        reporter.reportFailure(item.id, item.playlistId, errorType, e.message ?: "Unknown error", item.url, retryCount)

        // Partial data is discarded only on permanent failure. The downloadedBytes saved below is
        // then 0, so no resume is attempted.
        if (status == "failed_permanent" && tempFile.exists()) {
            tempFile.delete()
            Log.d(TAG, "🗑️ Deleted temp file for permanent failure: ${item.id}")
        }

        dao.saveMedia(
            MediaCache(
                item.id,
                fileName,
                filePath,
                item.fileSize ?: 0L,
                actualSize,
                status,
                System.currentTimeMillis(),
                item.checksum,
                item.layoutVersion,
                item.contentUpdatedAt,
                item.isDynamicContent == true,
                item.url,
                item.updatedAt,
                retryCount,
                if (status == "failed_permanent") 0L else downloadedBytes,
                cache?.lastDownloadTime ?: 0L
            )
        )

        if (status == "error") {
            // remove() means a server-provided delay applies to the next retry only.
            val serverRetryAfter = serverRetryAfterMs.remove(item.id) ?: 0L
            val baseDelay = when {
                isClientError -> 1800000L
                isDiskFull -> 600000L
                // Backoff for network errors follows the shared failure streak, capped at 4, with
                // a 10s floor.
                isNetwork -> calculateRetryDelay(consecutiveNetworkFailures.get().coerceAtMost(4)).coerceAtLeast(10000L)
                else -> calculateRetryDelay(retryCount)
            }
            // Jitter of +/-20% around the base delay
            val retryDelay = maxOf(serverRetryAfter, (baseDelay * (Math.random() * 0.4 + 0.8)).toLong())
            Log.d(
                TAG,
                "🔄 Scheduling retry for ${item.id} in ${retryDelay / 1000}s" +
                    (if (isNetwork) " [network retry]" else "") +
                    (if (downloadedBytes > 0L) " (will resume from ${downloadedBytes / 1024}KB)" else "")
            )
            scope.launch {
                delay(retryDelay)
                downloadMedia(item)
            }
        }
    }

    private suspend fun hasSufficientDiskSpace(additionalBytes: Long = 0): Boolean {
        return try {
            val stat = StatFs(getSTORAGE_DIR().absolutePath)
            var availableBytes = stat.availableBytes
            // Adequate threshold calculated based on device capacity:
            // - Use 3% of total capacity as a reasonable minimum
            // - Consider additionalBytes if provided
            val safetyThreshold = (stat.totalBytes * 3 / 100).coerceIn(50L * 1024 * 1024, MIN_FREE_DISK_SPACE)
            val requiredSpace = additionalBytes + safetyThreshold

            // Tenta liberar espaço antes de desistir
            if (availableBytes < requiredSpace) {
                 val bytesFreed = freeDiskSpace()
                 // Re-stats only when freeDiskSpace reports that bytes were released.
                 if (bytesFreed > 0) {
                     availableBytes = StatFs(getSTORAGE_DIR().absolutePath).availableBytes
                 }
            }

            if (availableBytes < requiredSpace) {
                val availableMB    = availableBytes / BYTES_PER_MB
                val thresholdMB    = requiredSpace / BYTES_PER_MB
                Log.e(TAG, "⚠️ Low disk space: ${availableMB}MB available, need ${thresholdMB}MB")
                val now6 = System.currentTimeMillis()
                // Alerta de disco só a cada 6h (e quando entra no estado de cheio).
                if (!diskFullState || now6 - lastDiskAlertAt > 6 * 3600_000L) {
                lastDiskAlertAt = now6
                diskFullState = true
                com.selronix.player.monitoring.RemoteLogger.log(
                    "error", "download",
                    "DISCO CHEIO: ${availableMB}MB livres, precisa ${thresholdMB}MB — downloads bloqueados, conteudo novo nao sera baixado"
                )
                }
                false
            } else {
                // The recovery message is sent once per transition out of the full state.
                if (diskFullState) {
                    diskFullState = false
                    com.selronix.player.monitoring.RemoteLogger.log(
                        "info", "download",
                        "Espa\u00e7o em disco normalizado: ${availableBytes / BYTES_PER_MB}MB livres"
                    )
                }
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking disk space", e)
            // Fails open, so a StatFs error never blocks downloads.
            true // Assume space is available if check fails
        }
    }

}
