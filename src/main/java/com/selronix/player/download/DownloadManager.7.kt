package com.selronix.player.download

import android.util.Log
import com.selronix.player.persistence.AppDao
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DownloadManager(
    private val dao: AppDao,
    private val scope: CoroutineScope,
    private val MAX_CONCURRENT_DOWNLOADS: Int
) {
    companion object {
        private const val TAG = "DownloadManager"
    }

    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))
    private val _activeDownloads = MutableStateFlow(0)
    // Real-time per-file progress; value = pct/downloaded/total
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())
    private val activeDownloadCount = AtomicInteger(0)

    /**
     * Reseta downloads presos em "downloading" e "failed_permanent" para "pending_retry",
     * zerando as tentativas de retry, e zera o retryCount dos itens em "pending_retry" e "error".
     */
    private suspend fun resetStuckDownloads() {
        // Any exception here aborts the remaining resets, but rows already saved keep their new
        // status.
        try {
            val stuckMedia = dao.getAllMedia()
                .filter { 
                    it.status == "downloading" 
                    || it.status == "pending_retry" 
                    || it.status == "error"
                    || it.status == "failed_permanent"
                }
            
            if (stuckMedia.isNotEmpty()) {
                Log.w(TAG, "🔄 Found ${stuckMedia.size} stuck/failed downloads. Resetting...")
                
                // Downloads que estavam ativos
                stuckMedia.filter { it.status == "downloading" }.forEach { stuck ->
                    dao.saveMedia(stuck.copy(status = "pending_retry", retryCount = 0))
                    Log.d(TAG, "  Reset: ${stuck.mediaId} (was downloading)")
                }
                
                // Downloads pendentes ou que deram erro que tinham tentativas anteriores... resetamos a contagem do BD
                (stuckMedia.filter { it.status == "pending_retry" } + stuckMedia.filter { it.status == "error" }).forEach { stark ->
                    if (stark.retryCount > 0) {
                         dao.saveMedia(stark.copy(retryCount = 0))
                    }
                }
                
                // E os permanentes: resetamos seus status e contadores
                stuckMedia.filter { it.status == "failed_permanent" }.forEach { stuck ->
                    dao.saveMedia(stuck.copy(status = "pending_retry", retryCount = 0))
                    Log.d(TAG, "  Reset: ${stuck.mediaId} (was failed_permanent, fresh start)")
                }
                
                // Counts come from the snapshot read before the writes, so they reflect the
                // original statuses.
                Log.d(TAG, "  ${stuckMedia.count{ it.status == "pending_retry" }} pending_retry + ${stuckMedia.count{ it.status == "error" }} error: retryCount zerado, re-enfileiram no próximo manifest")
                Log.d(TAG, "  ${stuckMedia.count{ it.status == "failed_permanent" }} failed_permanent items reset for fresh retry")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error resetting stuck downloads", e)
        }
    }

    private fun startDownloadWorkers() {
        Log.d(TAG, "🚀 Starting $MAX_CONCURRENT_DOWNLOADS download workers")
        // A count of zero or less launches no workers. Worker ids run from 0 to
        // MAX_CONCURRENT_DOWNLOADS - 1.
        repeat(MAX_CONCURRENT_DOWNLOADS) { workerId ->
            scope.launch {
                runDownloadWorker(workerId)
            }
        }
    }

    /**
     * TCP reachability check — tries a socket connection to port 53 of public DNS servers.
     */
    private fun tcpPingCheck(): Boolean {
        val targets = listOf("8.8.8.8" to 53, "1.1.1.1" to 53, "208.67.222.222" to 53)
        for ((host, port) in targets) {
            try {
                // The connect is blocking with a 3000 ms timeout per target, so an unreachable
                // network takes about 9 s before returning false. On Android this must run off the
                // main thread.
                java.net.Socket().use { socket ->
                    socket.connect(java.net.InetSocketAddress(host, port), 3000)
                    // The first target that accepts a connection ends the check. The socket is
                    // closed by use.
                    return true
                }
            } catch (e: Exception) {
                continue
            }
        }
        return false
    }

    // ─────────────────────────────────────────────────────────
    // Progresso
    // ─────────────────────────────────────────────────────────

    /**
     * Atualiza o progresso em tempo real de um arquivo (baixado por total).
     */
    private fun updateFileProgress(key: String, fileName: String, downloaded: Long, total: Long) {
        // This is a percentage from 0 to 100. For example, 512 of 2048 bytes gives 25.0. An
        // unknown or zero total reports 0.
        val pct = if (total > 0) (downloaded.toFloat() / total) * 100f else 0f
        val current = FileDownloadProgress(key, fileName, pct, downloaded, total)
        // A new map is published rather than mutating the current one, so collectors receive a
        // distinct value.
        val map = _activeFileProgress.value.toMutableMap()
        map[key] = current
        _activeFileProgress.value = map
    }

    /**
     * Publica o progresso geral dos downloads (ativos, pendentes, concluídos e percentual).
     */
    private fun updateProgress() {
        scope.launch {
            try {
                val active = activeDownloadCount.get()
                val pending = dao.countPendingMedia()
                val completed = dao.countCompletedMedia()
                
                val progress = dao.getPendingDownloadProgress().let { weightedProgress ->
                    if (weightedProgress > 0) weightedProgress 
                    else {
                        val total = completed + pending
                        // The fallback is a fraction from 0 to 1. For example, 3 completed and 1
                        // pending gives 0.75. With nothing counted it is 0.
                        if (total > 0) completed.toFloat() / total else 0f
                    }
                }
                
                _downloadProgress.emit(DownloadProgress(
                    active, pending, completed, progress
                ))
                _activeDownloads.emit(active)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating progress", e)
            }
        }
    }

    /**
     * Ensures the downloaded file is not an HTML error page nor 0 bytes.
     */
    private fun validateContent(file: File, extension: String, size: Long): Boolean {
        // An empty file is rejected whatever its extension. Extensions outside the video and image
        // lists pass once non-empty.
        if (size == 0L) return false
        val ext = extension.lowercase()
        val isVideo = ext in listOf("mp4", "webm", "mkv", "avi", "mov", "m4v")
        val isImage = ext in listOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
        
        // Videos should be at least 10KB
        if (isVideo && size < 10240) return false

        // Checar se o cabeçalho é HTML/texto em vez de binário
        if (isVideo || isImage) {
             val buffer = ByteArray(16)
             try {
                java.io.FileInputStream(file).use { stream ->
                    val readCount = stream.read(buffer)
                    // Fewer than 12 readable bytes counts as invalid, including a read of -1 at
                    // end of stream.
                    if (readCount < 12) return false
                    
                    // Trimming and lowercasing let a leading newline or "<!DOCTYPE" still match
                    // the prefixes below.
                    val header = String(buffer, 0, readCount).trim().lowercase()
                    
                    // HTML text detection — inclui variantes sem <!
                    if (header.startsWith("<!do") ||
                        header.startsWith("<htm") ||
                        header.startsWith("<?xm") ||
                        header.startsWith("<br") ||      // HTML malformado começando com <br>
                        header.startsWith("<b>") ||       // tag <b> básica
                        header.startsWith("{") ||         // JSON de erro retornado como arquivo
                        header.startsWith("error")) {     // Texto "error..." do servidor
                        Log.e(TAG, "❌ validateContent: arquivo .$ext contém HTML/texto de erro no lugar de binário — rejeitado")
                        com.selronix.player.monitoring.RemoteLogger.log("warning","download",
                            "Corpo HTML/texto salvo como .$ext — rejeitado (provável página de erro do servidor)")
                        return false
                    }
                }
            } catch (e: Exception) { return true }
        }
        return true
    }

}
