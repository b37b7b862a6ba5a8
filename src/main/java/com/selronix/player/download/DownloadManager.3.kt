package com.selronix.player.download

import android.content.Context
import android.util.Log
import app.autostart.LocationFileUpdater
import app.autostart.MediaStorage
import app.download.LayoutDownloader
import parser.LayoutParser
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class DownloadManager(
    private val context: Context,
    private val dao: AppDao,
    private val scope: CoroutineScope,
    private val reporter: DownloadStatusReporter,
    private val layoutDownloader: LayoutDownloader,
) {

    /**
     * Conflated, so any number of signals sent before a worker reads them collapse into one
     * pending wake-up, and sending never suspends.
     */
    private val downloadSignal: Channel<Unit> = Channel(Channel.CONFLATED)

    private suspend fun downloadLayoutItem(item: MediaItem) {
        val fileName = "${item.id}_layout.json"
        val targetFile = File(STORAGE_DIR, fileName)
        val layoutTempFile = File(STORAGE_DIR, "$fileName.tmp")

        try {
            val existingLayout = dao.getMedia(item.id)
            // The retry count is kept on the "downloading" row and only reset to 0 once the
            // download completes.
            val currentRetries = existingLayout?.retryCount ?: 0

            Log.d("DownloadManager", "🎨 Starting layout download: ${item.id}")

            val downloadingEntry = MediaCache(
                id = item.id,
                filename = fileName,
                filePath = targetFile.absolutePath,
                fileSize = 0,
                downloadedSize = 0,
                status = "downloading",
                createdAt = System.currentTimeMillis(),
                checksum = item.checksum,
                layoutVersion = item.layoutVersion,
                contentUpdatedAt = item.contentUpdatedAt,
                isDynamic = item.isDynamicContent == true,
                url = item.url,
                updatedAt = item.updatedAt,
                retryCount = currentRetries
            )
            // The row is written as "downloading" with size 0 before any parsing, so later
            // failures start from a recorded entry.
            dao.saveMedia(downloadingEntry)
            updateProgress()

            val layoutJson = item.layoutJson
            if (layoutJson.isNullOrEmpty()) {
                throw Exception("Empty layout JSON in manifest")
            }

            val layout = LayoutParser.parse(layoutJson, item.id, item.position.toInt()).firstOrNull()
                ?: throw Exception("Could not parse layout structure")

            val updatedLayoutJson = layoutDownloader.downloadLayout(
                layout,
                layoutJson,
                item.id,
                isUpdate = existingLayout?.status == "completed"
            )

            // A null result fails only if the layout has content. For example, areas holding 3 and
            // 0 items give a total of 3, so this throws; with 0 items the original JSON is kept.
            if (updatedLayoutJson == null) {
                var totalContent = 0
                for (area in layout.areas) {
                    totalContent += area.contents.size
                }
                if (totalContent > 0) {
                    throw Exception("Layout content download failed (0/$totalContent successful)")
                }
                Log.w("DownloadManager", "Layout ${item.id} has no external content, saving original JSON")
            }

            val finalJson = updatedLayoutJson ?: layoutJson
            // The text goes to the ".tmp" sibling first, and the target is replaced only after the
            // whole JSON is written.
            layoutTempFile.writeText(finalJson)

            if (!moveFile(layoutTempFile, targetFile)) {
                throw Exception("Failed to save layout file")
            }

            // The version is recorded only after the file is in place, and before the row is
            // marked completed.
            layoutDownloader.saveLayoutVersion(item.id, item.updatedAt)

            val finalSize = targetFile.length()
            dao.saveMedia(
                downloadingEntry.copy(
                    fileSize = finalSize,
                    downloadedSize = finalSize,
                    status = "completed",
                    retryCount = 0
                )
            )
            updateProgress()

            Log.d("DownloadManager", "✅ Downloaded Layout: ${item.id} (${finalSize} bytes)")
            reporter.reportSuccess(item.id, fileSize = finalSize)

        } catch (e: Exception) {
            Log.e("DownloadManager", "❌ Failed Layout ${item.id}: ${e.message}")
            // Both files are removed, including a target left from an earlier completed download.
            if (layoutTempFile.exists()) layoutTempFile.delete()
            if (targetFile.exists()) targetFile.delete()
            handleDownloadError(item, e)
        }
    }

    private fun ensureLocationFile() {
        try {
            val locationFile = File(CONTENT_DIR, "location.json")
            // A missing or zero-length file is rebuilt in the background, so it may not exist yet
            // when this returns.
            if (!locationFile.exists() || locationFile.length() == 0L) {
                scope.launch {
                    try {
                        LocationFileUpdater.updateLocationFileFromPreferences(context)
                    } catch (e: Exception) {
                        Log.e("DownloadManager", "Error updating location file", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DownloadManager", "Error ensuring location file", e)
        }
    }

    internal fun ensureWorkersRunning() {
        // Cannot block; if a signal is already pending, this one merges into it.
        downloadSignal.trySend(Unit)
    }

    /**
     * Garante que o armazenamento de mídia esteja gravável. Se o armazenamento
     * configurado não aceitar escrita, migra para o melhor alternativo gravável,
     * registra a troca remotamente e devolve se o novo root aceita escrita.
     */
    private suspend fun ensureWritableStorage(): Boolean {
        if (MediaStorage.isWritable(STORAGE_DIR)) {
            // Root gravável — mas detecta troca do root configurado.
            migrateFromPreviousRootIfChanged()
            return true
        }

        val brokenRoot = MediaStorage.getBaseDir(context)
        val fallback = MediaStorage.resolveStorage(context)

        if (fallback == null) {
            // With no alternative, the current root is checked again before giving up.
            return if (MediaStorage.isWritable(STORAGE_DIR)) {
                true
            } else {
                Log.e("DownloadManager", "❌ Armazenamento sem escrita e sem alternativa: ${brokenRoot.absolutePath}")
                false
            }
        }

        Log.w("DownloadManager", "🔀 Armazenamento trocado: ${brokenRoot.absolutePath} → ${fallback.absolutePath}")
        RemoteLogger.log(
            "warning", "storage",
            "Armazenamento trocado para ${MediaStorage.getStorageMode()} (${fallback.absolutePath}) apos falha de escrita"
        )

        migrateStorage(brokenRoot, fallback)
        // The new root is remembered only after migration has run.
        rememberRoot(fallback)

        // Após a migração o novo root deve aceitar escrita.
        return MediaStorage.isWritable(STORAGE_DIR)
    }

    private fun extractChecksumValue(checksum: String): String {
        // Keeps the text after the first colon. For example, "a:b:c" becomes "b:c"; input without
        // a colon is returned unchanged.
        return if (checksum.contains(":")) checksum.substringAfter(":") else checksum
    }

}
