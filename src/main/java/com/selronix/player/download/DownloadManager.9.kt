package com.selronix.player.download

import android.content.Context
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.MediaDatabase
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.download.LayoutDownloader

@Suppress("LongParameterList")
class DownloadManager(
    context: Context,
    private val storagePath: File,
    private val thumbnailPath: File,
    private val scope: CoroutineScope,
    internal val reporter: DownloadStatusReporter,
    private val getAccessToken: () -> String? = { null }
) {

    companion object {
        private const val TAG = "DownloadManager"
    }

    // This is compared with >= against the stored retryCount in needsUpdate.
    internal val MAX_RETRIES = 5

    private val dao = MediaDatabase.get(context).appDao()

    // Guards the pending download state, including priorityIds
    internal val pendingMutex = Mutex()

    // Media ids to download first
    private var priorityIds: List<String>? = null

    // External network state, set by onNetworkStateChanged()
    private val externalNetworkState = AtomicBoolean(true)
    private val consecutiveNetworkFailures = AtomicInteger(0)

    private val layoutDownloader = LayoutDownloader(
        managerScope = scope,
        dao = dao,
        storagePath = storagePath,
        thumbnailPath = thumbnailPath,
        getAccessToken = getAccessToken
    )

    /**
     * Decide se a mídia precisa ser baixada (de novo) e, em alguns casos,
     * corrige o registro do cache no banco sem re-baixar.
     */
    suspend fun needsUpdate(item: MediaItem): Boolean {
        val cache = dao.getMedia(item.id)
        if (cache == null) {
            Log.d(TAG, "📋 Needs download: ${item.id} (not in cache)")
            return true
        }
        // A permanent failure is retried only when the server sends a non-empty URL that differs
        // from the cached one. An empty URL never lifts it.
        if (cache.status == "failed_permanent") {
            if (item.url.isNotEmpty() && cache.serverUrl != item.url) {
                Log.d(TAG, "📋 Retrying failed: ${item.id} (URL changed)")
                dao.saveMedia(cache.copy(status = "pending_retry", retryCount = 0))
                return true
            }
            Log.w(TAG, "⛔ Skipping permanent failure: ${item.id}")
            return false
        }
        // With MAX_RETRIES = 5, counts 0 to 4 still download. At 5 or more the item is skipped,
        // unless its file is missing or empty, in which case the count restarts at 0.
        if (cache.retryCount >= MAX_RETRIES) {
            // Se o arquivo não está no disco, zera as tentativas e baixa de novo.
            if (cache.filePath.isEmpty() || !File(cache.filePath).exists() || File(cache.filePath).length() == 0L) {
                Log.w(TAG, "🔄 Max retries porém arquivo AUSENTE: ${item.id} — resetando para nova rodada")
                dao.saveMedia(cache.copy(status = "pending_retry", retryCount = 0))
                return true
            }
            Log.w(TAG, "⛔ Skipping max retries: ${item.id}")
            return false
        }

        // Any status other than completed normally means another attempt. A file that is already
        // on disk and still matches the server can be promoted to completed instead.
        if (cache.status != "completed") {
            // Self-heal: arquivo íntegro no disco e nada mudou no servidor,
            // então só marca como completed (exceto para o launcher, módulo 101).
            val tmpFile = File(cache.filePath)
            val hasValidFile = cache.filePath.isNotEmpty() && tmpFile.exists() && tmpFile.length() > 0L
            val urlSame = item.url.isEmpty() || cache.serverUrl == item.url
            // Dynamic content ignores updatedAt here and is compared by contentUpdatedAt on the
            // next line. Static content does the reverse.
            val notChangedByServer = (item.isDynamicContent == true) ||
                (item.updatedAt == null) ||
                (cache.serverUpdatedAt == item.updatedAt)
            val dynamicContentSame = (item.isDynamicContent != true) ||
                (item.contentUpdatedAt == null) ||
                (cache.contentUpdatedAt == item.contentUpdatedAt)
            val layoutVersionsMatch = item.moduleId != 101 ||
                item.layoutVersion == null ||
                cache.layoutVersion == item.layoutVersion
            val integrityConfirmed = hasValidFile && urlSame && notChangedByServer && dynamicContentSame && layoutVersionsMatch
            // Module 101 never self-heals, even when every check passes. It falls through and is
            // retried.
            if (integrityConfirmed && item.moduleId != 101) {
                Log.i(TAG, "🩹 Self-heal: ${item.id} já está no disco e íntegro (status era ${cache.status}). Marcando completed, sem re-baixar.")
                RemoteLogger.log(
                    level = "info",
                    context = "download",
                    message = "Self-heal: midia ${item.id} ja no disco e integra (status era ${cache.status}); evitado re-download"
                )
                // downloadedBytes is cleared together with retryCount, so the completed record
                // carries no partial-download progress.
                dao.saveMedia(
                    cache.copy(
                        status = "completed",
                        retryCount = 0,
                        downloadedBytes = 0L
                    )
                )
                return false
            }

            Log.d(TAG, "📋 Needs retry: ${item.id} (status=${cache.status})")
            return true
        }

        val file = File(cache.filePath)
        if (!file.exists()) {
            Log.d(TAG, "📋 Needs download: ${item.id} (file missing)")
            return true
        }
        if (file.length() == 0L) {
            Log.d(TAG, "📋 Needs download: ${item.id} (file empty)")
            return true
        }
        if (item.url.isNotEmpty() && cache.serverUrl != item.url) {
            Log.d(TAG, "📋 Needs update: ${item.id} (URL changed)")
            return true
        }
        // For static content, a new updatedAt alone does not force a download. When both checksums
        // are non-empty and equal, only serverUpdatedAt is refreshed. A missing checksum on either
        // side means a re-download.
        if (item.isDynamicContent != true && item.updatedAt != null && cache.serverUpdatedAt != item.updatedAt) {
            // Checksum igual: só o carimbo de tempo mudou, o arquivo continua válido.
            val serverChecksum = item.checksum?.let { extractChecksumValue(it) }
            val cachedChecksum = extractChecksumValue(cache.checksum ?: "")
            if (!serverChecksum.isNullOrEmpty() && cachedChecksum.isNotEmpty() && cachedChecksum == serverChecksum) {
                Log.i(TAG, "🩹 ${item.id}: updatedAt mudou mas o checksum é o mesmo — só atualizando o carimbo, sem re-baixar")
                RemoteLogger.log(
                    level = "info",
                    context = "download",
                    message = "Midia ${item.id}: updated_at mudou sem o arquivo mudar (checksum igual) - re-download evitado"
                )
                dao.saveMedia(cache.copy(serverUpdatedAt = item.updatedAt))
                return false
            }
            Log.d(TAG, "📋 Needs update: ${item.id} (updatedAt changed)")
            return true
        }
        if (item.moduleId == 101 && item.layoutVersion != null && cache.layoutVersion != item.layoutVersion) {
            Log.d(TAG, "📋 Needs update: ${item.id} (layout version changed)")
            return true
        }
        if (item.isDynamicContent == true && item.contentUpdatedAt != null && cache.contentUpdatedAt != item.contentUpdatedAt) {
            Log.d(TAG, "📋 Needs update: ${item.id} (dynamic content changed)")
            return true
        }
        val itemChecksum = item.checksum
        // A null or empty server checksum skips this comparison, so the item counts as up to date.
        if (!itemChecksum.isNullOrEmpty()) {
            if (extractChecksumValue(cache.checksum ?: "") != extractChecksumValue(itemChecksum)) {
                Log.d(TAG, "📋 Needs update: ${item.id} (checksum changed)")
                return true
            }
        }
        // Launcher sem layoutVersion: pergunta ao LayoutDownloader se o layout mudou.
        val updatedAt = item.updatedAt
        // The LayoutDownloader check runs only for module 101 items that have an updatedAt and no
        // layoutVersion. Every other item that reaches this point is already up to date.
        if (item.moduleId != 101 || item.layoutVersion != null || updatedAt == null) {
            return false
        }
        if (layoutDownloader.hasLayoutChanged(item.id, updatedAt)) {
            Log.d(TAG, "📋 Needs update: ${item.id} (legacy layout check)")
            return true
        }
        return false
    }

    fun onNetworkStateChanged(connected: Boolean) {
        externalNetworkState.set(connected)
        if (connected) {
            // A reported connection clears the failure streak. A disconnect leaves the count as it
            // is.
            consecutiveNetworkFailures.set(0)
            Log.d(TAG, "🌐 Network state updated: CONNECTED (from NetworkMonitor)")
        } else {
            Log.d(TAG, "🌐 Network state updated: DISCONNECTED (from NetworkMonitor)")
        }
    }

    /**
     * Define quais mídias devem ser baixadas primeiro.
     */
    fun prioritizeDownloads(mediaIds: List<String>) {
        // The assignment happens later on scope, so code running right after this call may still
        // see the old list. Each call replaces the list and never merges into it.
        scope.launch {
            pendingMutex.withLock {
                priorityIds = mediaIds
                Log.d(TAG, "Priorities updated: ${mediaIds.size} items")
            }
        }
    }

    /**
     * Processes the manifest in background, optionally reporting the grid first
     */
    fun processManifest(medias: List<MediaItem>, waitForAll: Boolean = false) {
        // The time is taken once, before the launch, so every item in this manifest shares the
        // moment of the call.
        val now = System.currentTimeMillis()

        Log.d(TAG, "📥 Processing manifest with ${medias.size} items")

        // An unavailable network only logs a warning. Processing still starts.
        if (!isNetworkAvailable()) {
            Log.w(TAG, "⚠️ Network unavailable. Downloads will be queued but may fail.")
        }

        // The grid is reported synchronously, before any item is processed.
        if (waitForAll) {
            reporter.notifyGridChanged(medias.map { it.id })
        }

        scope.launch {
            processManifestItems(medias, now)
        }
    }

    /**
     * Reports the full grid through the status reporter
     */
    fun reportFullGrid(mediaIds: List<String>) {
        reporter.notifyGridChanged(mediaIds)
    }
}
