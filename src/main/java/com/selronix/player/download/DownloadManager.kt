package com.selronix.player.download

import android.content.Context
import android.util.Log
import app.autostart.MediaStorage
import app.autostart.PreferencesManager
import app.download.LayoutDownloader
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.MediaItem
import com.selronix.player.sync.api.PlayTVApi
import com.selronix.player.util.SslHelper
import h5.n_2
import database.DownloadManagerFactory
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

class DownloadManager(private val context: Context, internal val reporter: DownloadStatusReporter) {

    internal val dao: AppDao = DownloadManagerFactory.daoFor(context)
    private val api: PlayTVApi = ApiClient.api
    private val prefs = PreferencesManager(context)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    internal val client: OkHttpClient = SslHelper.createDownloadClientBuilder()
        .build()

    private val layoutDownloader: LayoutDownloader = LayoutDownloader(context).apply {
        setNetworkCheck { isNetworkAvailable() }
    }

    // ✅ Fila interna thread-safe via Channel + Mutex
    internal val pendingItems = mutableListOf<MediaItem>()
    internal val pendingMutex = Mutex()
    /**
     * With CONFLATED, several signals sent before a worker wakes merge into one. Workers must
     * therefore drain pendingItems rather than count signals, and trySend never suspends.
     */
    internal val downloadSignal = Channel<Unit>(Channel.CONFLATED)

    // Priority list
    private var priorityIds: List<String> = emptyList()
    internal val processingIds = mutableSetOf<String>()
    internal val processingMutex = Mutex()
    
    // Apenas 1 download simultâneo durante playback para não competir banda
    private val PLAYBACK_MODE_CONCURRENT_DOWNLOADS = 1
    private val MAX_CONCURRENT_DOWNLOADS = 3
    internal val MAX_RETRIES = 3
    internal val MAX_NETWORK_RETRIES = 5
    private val BASE_RETRY_DELAY_MS = 3000L

    /**
     * This is 100 MiB (104,857,600 bytes).
     */
    internal val MIN_FREE_DISK_SPACE = 100L * 1024L * 1024L

    @Volatile private var diskFullState = false
    @Volatile private var lastDiskAlertAt: Long = 0L
    @Volatile private var lastStorageAlertAt: Long = 0L
    /**
     * This is one hour in milliseconds.
     */
    private val STORAGE_ALERT_INTERVAL_MS = 60L * 60L * 1000L

    private val externalNetworkState = AtomicBoolean(true)
    private val consecutiveNetworkFailures = AtomicInteger(0)
    private val MAX_NETWORK_FAILURES_BEFORE_PING = 2

    // ✅ Progress sanity check — detect stuck downloads
    private val bestProgress = ConcurrentHashMap<String, n_2>()
    private val STAGNANT_PROGRESS_LIMIT = 5 // 5 retries without progress = stuck

    private val serverRetryAfterMs = ConcurrentHashMap<String, Long>()

    // Timeout dinâmico baseado no tamanho do arquivo.
    // Fórmula: base 60s + 30s por MB, max 30min.
    private val BASE_TIMEOUT_MS = 60_000L        // 1 minuto base
    private val TIMEOUT_PER_MB_MS = 30_000L      // +30s por MB
    private val MAX_TIMEOUT_MS = 30L * 60L * 1000L  // 30 minutos

    // Tamanho padrão estimado quando o tamanho do arquivo é desconhecido
    internal val DEFAULT_FILE_SIZE_ESTIMATE = 50L * 1024 * 1024  // 50MB default

    internal val activeDownloadCount = AtomicInteger(0)
    private val _activeDownloads = MutableStateFlow(0)
    val activeDownloads: StateFlow<Int> = _activeDownloads.asStateFlow()

    /** ✅ Semáforo — limita downloads paralelos */
    internal val downloadSemaphore = Semaphore(MAX_CONCURRENT_DOWNLOADS)
    
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))
    val downloadProgress: StateFlow<DownloadProgress> = _downloadProgress.asStateFlow()

    // ✅ Progresso individual por arquivo (para UI)
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())
    val activeFileProgress: StateFlow<Map<String, FileDownloadProgress>> = _activeFileProgress.asStateFlow()

    private val PREF_STORAGE_ROOT = "media_storage_root"

    init {
        // Storage is made writable before the temp scan reads STORAGE_DIR, and stuck downloads are
        // reset before the workers begin taking items.
        scope.launch {
            ensureWritableStorage()
            cleanupTempFiles()
            resetStuckDownloads()
            startDownloadWorkers()
            updateProgress()
            Log.d("DownloadManager", "✅ Initialized. Storage: ${STORAGE_DIR.absolutePath} (${MediaStorage.getStorageMode()})")
            // Se estamos no fallback interno (sem permissão de escrita no externo), reportar
            if (MediaStorage.isUsingFallback()) {
                RemoteLogger.log("warning", "storage",
                    "Player operando no armazenamento INTERNO (fallback) - externo sem permissao de escrita")
            }
        }
    }

    // Nome de arquivo de mídia: id numérico + extensão (ex: "123.mp4")
    private val MEDIA_FILE_NAME = Regex("^\\d+\\.[A-Za-z0-9]{2,5}$")

    internal suspend fun addToQueue(item: MediaItem) {
        // Duplicates are detected by id only, so a second item with the same id is dropped even if
        // its other fields differ. The signal is sent after the lock is released.
        pendingMutex.withLock {
            // Evitar duplicatas na fila
            if (pendingItems.none { it.id == item.id }) {
                pendingItems.add(item)
                Log.d("DownloadManager", "➕ Queued: ${item.id} (queue size: ${pendingItems.size})")
            }
        }
        // Sinalizar workers que há itens aguardando
        downloadSignal.trySend(Unit)
    }

    /**
     * Calcula timeout adaptativo baseado no tamanho do arquivo.
     * Fórmula: base + perMB * sizeMB (mínimo 1 MB), limitado a MAX_TIMEOUT_MS
     */
    internal fun calculateDynamicTimeout(fileSizeBytes: Long): Long {
        // Integer division rounds down and anything under 1 MB, zero or negative counts as 1 MB.
        // For example, 0 bytes gives 60s + 30s = 90s, and 10 MB gives 60s + 300s = 360s. The
        // 30-minute cap is reached at 58 MB, since 60s + 58 × 30s = 1800s.
        val sizeMB = (fileSizeBytes / (1024L * 1024)).coerceAtLeast(1)
        val dynamicMs = BASE_TIMEOUT_MS + (sizeMB * TIMEOUT_PER_MB_MS)
        return dynamicMs.coerceAtMost(MAX_TIMEOUT_MS)
    }

    /**
     * Calcula retry delay com exponential backoff: BASE_RETRY_DELAY_MS * 2^min(attempt, 4),
     * limitado a 80s.
     */
    private fun calculateRetryDelay(attempt: Int): Long {
        // The delays are attempt 0 → 3s, 1 → 6s, 2 → 12s, 3 → 24s, and 4 or more → 48s.
        val expIndex = attempt.coerceAtMost(4)
        val exponentialDelay = BASE_RETRY_DELAY_MS * (1 shl expIndex)
        return exponentialDelay.coerceAtMost(80_000L)
    }
    
    // Modo playback (ver PLAYBACK_MODE_CONCURRENT_DOWNLOADS)
    @Volatile internal var isPlaybackMode = false

    // ✅ Limpeza inteligente de arquivos temporários
    private suspend fun cleanupTempFiles() {
        var cleaned = 0
        var preserved = 0
        try {
            // Buscar registros de mídia no DB para verificar se temp é parcial e retomável
            val allMedia = dao.getAllMedia()

            for (dir in listOf(STORAGE_DIR, CONTENT_DIR)) {
                // listFiles returns null for a missing or unreadable directory, and that directory
                // is then skipped.
                dir.listFiles()?.filter { it.name.endsWith(".tmp") }?.forEach { tmpFile ->
                    // Extrair mediaId do nome do temp (ex: "123.mp4.tmp" → "123")
                    val mediaId = tmpFile.name.removeSuffix(".tmp").substringBeforeLast(".")
                    val existingCache = allMedia.find { it.mediaId == mediaId }

                    // Preservar .tmp se há bytes baixados (download resumível)
                    val hasProgress = (existingCache?.downloadedBytes ?: 0L) > 0L
                    // A temp file with recorded downloaded bytes is kept whatever its age. One
                    // with no record or zero bytes is deleted only when older than 24h, so younger
                    // files are left alone.
                    if (hasProgress) {
                        preserved++
                        Log.d("DownloadManager", "🔒 Preserving temp file for resume: ${tmpFile.name} (${existingCache?.downloadedBytes ?: 0}B)")
                    } else if (System.currentTimeMillis() - tmpFile.lastModified() > 24 * 60 * 60 * 1000L) {
                        // Sem progresso E arquivo velho (>24h) → lixo abandonado, deletar
                        if (tmpFile.delete()) cleaned++
                    }
                }
            }
            if (cleaned > 0 || preserved > 0) {
                Log.d("DownloadManager", "🧹 Temp files: cleaned $cleaned orphan, preserved $preserved for resume")
            }
        } catch (e: Exception) {
            // Failures are only logged, so init continues to start the workers even if cleanup
            // breaks.
            Log.e("DownloadManager", "Error cleaning temp files", e)
        }
    }
    
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun computeFileHash(file: File, expectedChecksum: String?): String {
        // Detectar algoritmo do prefixo do checksum esperado
        val algorithm = when {
            expectedChecksum == null -> "SHA-256"
            expectedChecksum.startsWith("md5:", ignoreCase = true) -> "MD5"
            expectedChecksum.startsWith("sha256:", ignoreCase = true) -> "SHA-256"
            expectedChecksum.startsWith("sha1:", ignoreCase = true) -> "SHA-1"
            // Se checksum não tem prefixo, tentar detectar pelo tamanho do hash
            extractChecksumValue(expectedChecksum).length == 32 -> "MD5"
            extractChecksumValue(expectedChecksum).length == 40 -> "SHA-1"
            extractChecksumValue(expectedChecksum).length == 64 -> "SHA-256"
            else -> "SHA-256"
        }

        val digest = MessageDigest.getInstance(algorithm)
        file.inputStream().buffered(8192).use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // This yields lowercase hex with two characters per byte, so a SHA-256 result is 64
        // characters long.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
    
    private fun deleteLayoutContentFiles(layoutId: String) {
        try {
            val layoutsDir = MediaStorage.getLayoutsDir(context)
            if (!layoutsDir.exists()) return
            // Deletar apenas arquivos EXATAMENTE do layout (layoutId + "_")
            // Evita deletar arquivos do layout "10" ao deletar layout "1"
            val prefix = "${layoutId}_"
            // listFiles returns null when the directory cannot be listed, which the safe call
            // below skips.
            val files = layoutsDir.listFiles { _, name -> name.startsWith(prefix) }
            files?.forEach { file ->
                if (file.delete()) {
                    Log.d("DownloadManager", "🗑️ Layout orphan removed: ${file.name}")
                }
            }
        } catch (e: Exception) {
            Log.e("DownloadManager", "Error deleting layout contents for $layoutId", e)
        }
    }

}
