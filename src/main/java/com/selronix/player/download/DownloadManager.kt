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
import com.selronix.player.sync.api.SyncConfig
import com.selronix.player.util.SslHelper
import database.DaoProvider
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
import com.selronix.player.persistence.MediaCache
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request
import app.autostart.LocationFileUpdater
import parser.LayoutParser
import android.os.StatFs
import resources.StringResources
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.EOFException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException
import kotlinx.coroutines.Job
import app.overlay.OverlayManager
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Gerenciador de Downloads Automáticos
 */
class DownloadManager(private val context: Context, internal val reporter: DownloadStatusReporter) {

    companion object {
        private const val TAG = "DownloadManager"
        const val BYTES_PER_MB = 1024 * 1024
        private const val BUFFER_SIZE = 32 * 1024 // 32KB
        private const val MAX_RECONNECT_ATTEMPTS = 50
        private const val MAX_LIST_ITEMS = 100_000

        // ==================== KEYS DE CONFIGURAÇÃO ====================
        private const val PREF_DOWNLOAD_ALLOWED_FROM = "download_allowed_from"
        private const val PREF_DOWNLOAD_ALLOWED_TO = "download_allowed_to"

        // ==================== DOWNLOAD WINDOW KEYS ====================
        private const val PREF_WINDOW_MODE = "download_window_mode"
        private const val PREF_WINDOW_START_HHMM = "download_window_start_hhmm"
        private const val PREF_WINDOW_END_HHMM = "download_window_end_hhmm"
        private const val PREF_MAX_DOWNLOAD_BPS = "max_download_bps"

        // Modos de janela de download
        private const val WINDOW_MODE_OFF = "off"
        private const val WINDOW_MODE_ON = "on"
        private const val WINDOW_MODE_VERIFICATION = "verification"
        private const val WINDOW_MODE_SCHEDULED = "scheduled"

        private const val MAX_PROGRESS_REPORT_FAILURES = 3
    }

    data class EnabledSyncConfig(
        val config: SyncConfig,
        val enabled: Boolean,
        val createdAt: Long
    )

    internal val dao: AppDao = DaoProvider.daoFor(context)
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

    // Fila interna thread-safe via Channel + Mutex
    internal val pendingItems = mutableListOf<MediaItem>()
    // Guards the pending download state, including priorityIds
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
    // This is compared with >= against the stored retryCount in needsUpdate.
    internal val MAX_RETRIES = 3
    internal val MAX_NETWORK_RETRIES = 5
    private val BASE_RETRY_DELAY_MS = 3000L

    /**
     * This is 100 MiB (104,857,600 bytes).
     */
    internal val MIN_FREE_DISK_SPACE = 100L * BYTES_PER_MB

    @Volatile private var diskFullState = false
    @Volatile private var lastDiskAlertAt: Long = 0L
    @Volatile private var lastStorageAlertAt: Long = 0L
    /**
     * This is one hour in milliseconds.
     */
    private val STORAGE_ALERT_INTERVAL_MS = 60L * 60L * 1000L

    // External network state, set by onNetworkStateChanged()
    private val externalNetworkState = AtomicBoolean(true)
    // Falhas seguidas de detecção de rede; ao atingir o limite, tenta um ping TCP
    private val consecutiveNetworkFailures = AtomicInteger(0)
    private val MAX_NETWORK_FAILURES_BEFORE_PING = 2

    // Progress sanity check — detect stuck downloads
    // Best downloaded bytes per media and how many attempts passed without beating it
    private val bestProgress = ConcurrentHashMap<String, Pair<Long, Int>>()
    private val STAGNANT_PROGRESS_LIMIT = 5 // 5 retries without progress = stuck

    // Minimum retry delay per media (ms)
    private val serverRetryAfterMs = ConcurrentHashMap<String, Long>()

    // Timeout dinâmico baseado no tamanho do arquivo.
    // Fórmula: base 60s + 30s por MB, max 30min.
    private val BASE_TIMEOUT_MS = 60_000L        // 1 minuto base
    private val TIMEOUT_PER_MB_MS = 30_000L      // +30s por MB
    private val MAX_TIMEOUT_MS = 30L * 60L * 1000L  // 30 minutos

    // Tamanho padrão estimado quando o tamanho do arquivo é desconhecido
    internal val DEFAULT_FILE_SIZE_ESTIMATE = 50L * BYTES_PER_MB  // 50MB default

    internal val activeDownloadCount = AtomicInteger(0)
    private val _activeDownloads = MutableStateFlow(0)
    val activeDownloads: StateFlow<Int> = _activeDownloads.asStateFlow()

    /** Semáforo — limita downloads paralelos */
    internal val downloadSemaphore = Semaphore(MAX_CONCURRENT_DOWNLOADS)
    
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))
    val downloadProgress: StateFlow<DownloadProgress> = _downloadProgress.asStateFlow()

    // Progresso individual por arquivo (para UI)
    // Real-time per-file progress; value = pct/downloaded/total
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())
    val activeFileProgress: StateFlow<Map<String, FileDownloadProgress>> = _activeFileProgress.asStateFlow()

    private val PREF_STORAGE_ROOT = "media_storage_root"

    // Nome de arquivo de mídia: id numérico + extensão (ex: "123.mp4")
    private val MEDIA_FILE_NAME = Regex("^\\d+\\.[A-Za-z0-9]{2,5}$")

    // Modo playback (ver PLAYBACK_MODE_CONCURRENT_DOWNLOADS)
    /**
     * Written by setPlaybackMode and read by getCurrentConcurrentLimit, possibly on other threads;
     * volatile makes the new value visible there.
     */
    @Volatile internal var isPlaybackMode = false

    // Pastas de mídia e de conteúdo, relidas a cada uso (ensureWritableStorage pode trocar a raiz)
    private val STORAGE_DIR: File get() = storageDir
    private val CONTENT_DIR: File get() = contentDir
    private val sharedHttpClient: OkHttpClient get() = client
    internal val currentConcurrentLimit: Int get() = getCurrentConcurrentLimit()

    private val contentDir: File get() = MediaStorage.getContentDir(context)
    private val storageDir: File get() = MediaStorage.getMediaDir(context)

    // Serializa indexCollection
    private val indexMutex = Mutex()
    // One progress snapshot at a time, so the last one emitted reads the latest counts.
    private val progressMutex = Mutex()

    // ==================== WATCHDOG PARA LOGS ====================
    private var lastLogTimestamp: Long = 0
    private val STALL_THRESHOLD_MS = 120_000L // 2 minutos sem log = travado
    private val WATCHDOG_INTERVAL_MS = 30_000L
    private var watchdogJob: Job? = null

    /**
     * CONFLATED collapses repeated signals into one pending signal, so send never suspends.
     */
    private val queueSignal = Channel<Unit>(capacity = Channel.CONFLATED)

    // ==================== LISTFILES VALIDATION ====================
    /** Cache de resultado de listFiles por diretório, protegido por mutex. */
    private val listFilesCacheMutex = Mutex()
    private val listFilesCache = mutableMapOf<String, Array<File>>()

    /** Listener para itens na fila (observável pela UI) */
    private val _itemQueue = MutableStateFlow<List<MediaItem>>(emptyList())
    val itemQueue: StateFlow<List<MediaItem>> = _itemQueue.asStateFlow()

    private val MAX_KEEP_ALIVE_FAILURES = 3

    data class FileTransferProgress(
        val itemId: String,
        val relpath: String,
        val videoKey: String?,
        val bytesReceived: Long,
        val bytesTotal: Long?,
        val percent: Int, // -1 = desconhecido (sem content-length)
        val speedBps: Long
    )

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
        val sizeMB = (fileSizeBytes / BYTES_PER_MB).coerceAtLeast(1)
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
    
    // Limpeza inteligente de arquivos temporários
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

    // Baixa uma midia para um .tmp (retomando se possivel), valida e move para o destino final
    internal suspend fun downloadItem(item: MediaItem) {
        if (item.moduleId == 101) {
            downloadLayoutItem(item)
            return
        }
        val ext = guessExtension(item.url)
        val fileName = "${item.id}.$ext"
        val fileDir = if (ext.lowercase() == "html") CONTENT_DIR else STORAGE_DIR
        val finalFile = File(fileDir, fileName)
        val tmpFile = File(fileDir, "$fileName.tmp")

        // Offset de retomada repassado ao tratamento de erro
        var resumeOffset = 0L
        try {
            // Verificar rede com retry
            if (!isNetworkAvailable()) {
                Log.w(TAG, "⚠️ First network check failed for ${item.id}, retrying in 3s...")
                delay(3000)

                if (!isNetworkAvailable()) {
                    Log.w(TAG, "⚠️ Second network check failed, retrying in 5s with TCP ping...")
                    delay(5000)

                    if (!isNetworkAvailable()) {
                        throw Exception("No network connectivity")
                    }
                }

                Log.d(TAG, "✅ Network available after retry for ${item.id}")
            }

            // Verificar espaco (estimativa conservadora)
            val estimatedSpace = item.fileSize ?: DEFAULT_FILE_SIZE_ESTIMATE
            if (!hasSufficientDiskSpace(estimatedSpace)) {
                throw Exception("Insufficient disk space (need ${estimatedSpace / BYTES_PER_MB}MB)")
            }

            // Ler retryCount do DB
            val existingCache = dao.getMedia(item.id)
            val dbRetryCount = existingCache?.retryCount ?: 0

            // Resume: detectar .tmp existente
            var existingBytes = 0L
            var isResuming = tmpFile.exists() && tmpFile.length() > 0

            if (isResuming) {
                existingBytes = tmpFile.length()
                val expectedSize = item.fileSize ?: 0L
                // Se o .tmp ja tem >= tamanho esperado - deletar e recomecar
                if (expectedSize > 0 && existingBytes >= expectedSize) {
                    tmpFile.delete()
                    Log.w(TAG, "⚠️ .tmp inconsistente (${existingBytes}B >= esperado ${expectedSize}B), recomeçando ${item.id}")
                    existingBytes = 0L
                    isResuming = false
                } else {
                    Log.d(TAG, "🔄 Resuming download from byte $existingBytes for ${item.id}")
                }
            }

            Log.d(TAG, "⬇️ Starting download: ${item.id} (attempt ${dbRetryCount + 1})" +
                    if (isResuming && existingBytes > 0) " [RESUMING]" else "")

            // Atualizar status para downloading
            val cache = MediaCache(
                mediaId = item.id, fileName = fileName, filePath = finalFile.absolutePath,
                fileSize = item.fileSize ?: 0L, actualSize = existingBytes, status = "downloading",
                downloadedAt = System.currentTimeMillis(), checksum = item.checksum,
                layoutVersion = item.layoutVersion, contentUpdatedAt = item.contentUpdatedAt,
                isDynamicContent = item.isDynamicContent == true, serverUrl = item.url,
                serverUpdatedAt = item.updatedAt, retryCount = dbRetryCount,
                downloadedBytes = existingBytes, lastDownloadTime = System.currentTimeMillis()
            )
            dao.saveMedia(cache)
            updateProgress()

            updateFileProgress(item.id, fileName, existingBytes, item.fileSize ?: 0L)

            // Montar request com Range header (resume) e User-Agent
            val requestBuilder = Request.Builder()
                .url(item.url)
                .header("User-Agent", "MediaPlayer-Android/2.0")
            if (isResuming && existingBytes > 0) {
                requestBuilder.header("Range", "bytes=$existingBytes-")
            }

            // HTTP
            val response = withContext(Dispatchers.IO) {
                sharedHttpClient.newCall(requestBuilder.build()).execute()
            }

            val code = response.code

            // Aceitar tanto 200 (completo) quanto 206 (parcial)
            if (!response.isSuccessful && code != 206) {
                response.close()

                // 416 = Range Not Satisfiable: descartar o .tmp parcial
                if (code == 416) {
                    if (tmpFile.exists()) tmpFile.delete()
                    throw Exception("HTTP 416 parcial descartado - recomecando")
                }

                // 429/5xx: guardar o Retry-After do servidor (entre 5s e 30min)
                if (code == 429 || code >= 500) {
                    val retryAfterSec = response.header("Retry-After")?.trim()?.toLongOrNull()
                    val retryAfterMs = retryAfterSec
                        ?.let { (it * 1000L).coerceIn(5_000L, 30L * 60_000L) }
                    if (retryAfterMs != null) serverRetryAfterMs[item.id] = retryAfterMs
                }

                // 400/451: falha permanente, nao tentar de novo
                if (code in listOf(400, 451)) {
                    Log.e(TAG, "🚫 HTTP $code - Permanent failure for ${item.id}")
                    dao.saveMedia(cache.copy(status = "failed_permanent", retryCount = MAX_RETRIES))
                    if (tmpFile.exists()) tmpFile.delete()
                    return
                }

                throw Exception("HTTP $code: ${response.message}")
            }

            val isPartial = code == 206
            // Append se resuming (Range 206), overwrite se novo (200)
            val shouldAppend = isPartial && existingBytes > 0

            if (existingBytes > 0 && !isPartial) {
                Log.w(TAG, "⚠️ Server doesn't support Range requests. Restarting download.")
                if (tmpFile.exists()) tmpFile.delete()
                existingBytes = 0L
            }

            // O Content-Range precisa comecar exatamente no offset pedido
            if (isPartial && existingBytes > 0) {
                val rangeStart = response.header("Content-Range")
                    ?.substringAfter("bytes ", "")
                    ?.substringBefore("-")
                    ?.trim()
                    ?.toLongOrNull()
                if (rangeStart == null || rangeStart != existingBytes) {
                    Log.w(TAG, "⚠️ Content-Range divergente p/ ${item.id} (esperado $existingBytes, veio $rangeStart). Recomecando do zero.")
                    response.close()
                    if (tmpFile.exists()) tmpFile.delete()
                    throw Exception("Content-Range mismatch")
                }
            }

            resumeOffset = existingBytes

            // Download streaming para .tmp (append se resume, overwrite se novo)
            val body = response.body ?: throw Exception("Empty response body")
            val contentLength = body.contentLength()
            val serverTotal = if (isPartial && contentLength > 0) {
                existingBytes + contentLength
            } else if (!isPartial && contentLength > 0) {
                contentLength
            } else {
                0L
            }
            val expectedTotal = if (serverTotal > 0) serverTotal else item.fileSize ?: 0L

            val inputStream = body.byteStream()
            val outputStream = FileOutputStream(tmpFile, shouldAppend)
            try {
                val buffer = ByteArray(BUFFER_SIZE)
                var bytesRead: Int
                var downloaded = existingBytes
                var lastSavedBytes = existingBytes
                var lastSaveTime = System.currentTimeMillis()

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    downloaded += bytesRead
                    val now = System.currentTimeMillis()
                    // Persistir progresso a cada 2MB ou 10s
                    if (downloaded - lastSavedBytes > 2L * BYTES_PER_MB || now - lastSaveTime > 10_000L) {
                        dao.saveMedia(cache.copy(actualSize = downloaded, downloadedBytes = downloaded, lastDownloadTime = now))
                        lastSavedBytes = downloaded
                        lastSaveTime = now
                        updateFileProgress(
                            item.id, fileName, downloaded,
                            if (expectedTotal > 0) expectedTotal else item.fileSize ?: 0L
                        )
                    }
                }
                outputStream.flush()

                val writtenBytes = tmpFile.length()
                dao.saveMedia(cache.copy(
                    actualSize = writtenBytes, downloadedBytes = writtenBytes,
                    lastDownloadTime = System.currentTimeMillis()
                ))

                if (serverTotal > 0 && writtenBytes != serverTotal) {
                    if (writtenBytes > serverTotal) {
                        if (tmpFile.exists()) tmpFile.delete()
                    }
                    throw Exception("Download incompleto: ${writtenBytes}B de ${serverTotal}B")
                }
                if (serverTotal == 0L) {
                    if (!validateDownloadedSize(item, writtenBytes, expectedTotal)) {
                        throw Exception("Size validation failed")
                    }
                }
                if (!validateContent(tmpFile, ext, writtenBytes)) {
                    throw Exception("Content validation failed")
                }
            } finally {
                try {
                    outputStream.close()
                } catch (e: Exception) {
                    // ignorar falha ao fechar
                }
                try {
                    inputStream.close()
                } catch (e: Exception) {
                    // ignorar falha ao fechar
                }
                response.close()
            }

            if (!tmpFile.exists() || tmpFile.length() == 0L) {
                throw Exception("Temp file invalid after download")
            }
            val totalBytes = tmpFile.length()

            Log.d(TAG, "📦 Temp file ready: ${tmpFile.name} ($totalBytes bytes)")

            // Validar checksum ANTES do move
            val actualChecksum: String? = try {
                computeFileHash(tmpFile, item.checksum)
            } catch (e: Exception) {
                null
            }
            val expectedChecksum = item.checksum?.let { extractChecksumValue(it) }
            val skipChecksum = item.isDynamicContent == true

            if (!skipChecksum && expectedChecksum != null) {
                if (expectedChecksum.isNotEmpty() && actualChecksum != null && expectedChecksum != actualChecksum) {
                    Log.e(TAG, "❌ Checksum mismatch ${item.id}: esperado=$expectedChecksum, obtido=$actualChecksum. Re-baixando (arquivo atual preservado).")
                    RemoteLogger.log("warning", "download", "Checksum invalido midia ${item.id} - re-baixando")
                    if (tmpFile.exists()) tmpFile.delete()
                    throw Exception("Checksum mismatch")
                }
            }

            // Move .tmp para destino final
            val moved = moveFile(tmpFile, finalFile)
            if (!moved) {
                throw Exception("Failed to move file to final location")
            }

            // Atualizar DB - sucesso completo
            dao.saveMedia(cache.copy(
                fileSize = totalBytes, actualSize = totalBytes, status = "completed",
                checksum = actualChecksum ?: item.checksum, retryCount = 0,
                downloadedBytes = 0L, lastDownloadTime = 0L
            ))

            // Limpar progresso
            bestProgress.remove(item.id)
            updateProgress()
            Log.d(TAG, "✅ Downloaded: ${item.id} ($totalBytes bytes)" + if (isResuming) " [RESUMED]" else "")
            RemoteLogger.log(
                "info", "download",
                "Concluido midia ${item.id} (${totalBytes}B)" + if (isResuming) " [retomado]" else ""
            )
            reporter.reportSuccess(item.id, fileSize = totalBytes)

            // Conteudo html precisa do arquivo de localizacao
            if (ext.lowercase() == "html") {
                ensureLocationFile()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed ${item.id}: ${e.message}")

            // Content validation falhou - deletar .tmp
            if (e.message?.contains("Content validation failed") == true && tmpFile.exists()) {
                tmpFile.delete()
            }

            handleDownloadError(item, e, resumeOffset)
        } finally {
            removeFileProgress(item.id)
        }
    }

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
                mediaId = item.id,
                fileName = fileName,
                filePath = targetFile.absolutePath,
                fileSize = 0,
                actualSize = 0,
                status = "downloading",
                downloadedAt = System.currentTimeMillis(),
                checksum = item.checksum,
                layoutVersion = item.layoutVersion,
                contentUpdatedAt = item.contentUpdatedAt,
                isDynamicContent = item.isDynamicContent == true,
                serverUrl = item.url,
                serverUpdatedAt = item.updatedAt,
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

            val layout = LayoutParser.parse(layoutJson, item.id, item.position).firstOrNull()
                ?: throw Exception("Could not parse layout structure")

            val updatedLayoutJson = layoutDownloader.downloadLayout(
                layout,
                layoutJson,
                item.id,
                forceRedownload = existingLayout?.status == "completed"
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
                    actualSize = finalSize,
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

    /**
     * Varre os diretórios de mídia e de conteúdo e remove arquivos `.tmp` cujo mediaId não está
     * em execução nem tem download parcial, e arquivos no padrão de mídia que o banco não conhece.
     * Retorna o total de bytes liberados.
     */
    private suspend fun freeDiskSpace(): Long {
        var freed = 0L
        try {
            // Conjunto de nomes de arquivo que o banco conhece (em qualquer status).
            val allMedia  = dao.getAllMedia()
            // Both the base name of filePath and fileName count as known, so a match on either
            // keeps the file.
            val knownFiles = allMedia.mapNotNull { File(it.filePath).name.takeIf { n -> n.isNotEmpty() } }.toHashSet() +
                             allMedia.map { it.fileName }.toHashSet()
            // MediaIds atualmente em processamento — nunca apagar
            // um arquivo `.tmp` cujo ID esteja nesta lista.
            val active = processingMutex.withLock { processingIds.toHashSet() }
            // IDs com download parcial (downloadedBytes > 0): seus `.tmp` são preservados
            // para que o download possa ser retomado.
            val resumable = allMedia.filter { it.downloadedBytes > 0 }.map { it.mediaId }.toHashSet()

            val dirs = listOf(storageDir, contentDir)
            for (dir in dirs) {
                dir.listFiles()?.filter { it.isFile }?.forEach { file ->
                    val mediaId = file.name.removeSuffix(".tmp").substringBeforeLast(".")
                    when {
                        // A ".tmp" file that is neither active nor resumable falls through to
                        // deletion in either directory.
                        file.name.contains(".tmp") -> {
                            // Preserva `.tmp` se:
                            // - processingIds conhece o mediaId, OU
                            // - o banco conhece o mediaId com `downloadedBytes > 0` (resume).
                            if (mediaId in active) return@forEach
                            if (mediaId in resumable) return@forEach
                        }
                        dir == storageDir -> {
                            // Apenas no diretório de mídia: só apaga arquivos no padrão de mídia
                            // que não são conhecidos nem estão em processamento
                            if (file.name in knownFiles) return@forEach
                            if (!MEDIA_FILE_NAME.matches(file.name) || mediaId in active) return@forEach
                        }
                        else -> {
                            // Em content/: apenas `.tmp` órfãos são apagados
                            return@forEach
                        }
                    }
                    // Read the size before deleting, because a deleted file reports length 0; only
                    // successful deletes add to the total.
                    val size = file.length()
                    if (file.delete()) {
                        freed += size
                    }
                }
            }
            // Integer division, so anything under 1 MiB logs as 0MB.
            if (freed > 0) Log.w("DownloadManager", "🧹 Disco: ${freed / BYTES_PER_MB}MB liberados (tmp órfão / arquivo desconhecido)")
        } catch (e: Exception) {
            // On failure the bytes freed so far are still returned.
            Log.w("DownloadManager", "freeDiskSpace falhou: ${e.message}")
        }
        return freed
    }

    suspend fun getNextItem(): MediaItem? = pendingMutex.withLock {
        if (pendingItems.isEmpty()) null
        else {
            // Itens prioritários saem antes dos demais
            val priority = pendingItems.firstOrNull { it.id in priorityIds }
            if (priority != null) {
                pendingItems.remove(priority)
                priority
            } else {
                // Without a priority item, the queue is FIFO.
                pendingItems.removeAt(0)
            }
        }
    }

    /** Extrai a extensão do path da URL (até 6 letras ou dígitos); "dat" se não houver */
    private fun guessExtension(url: String): String {
        val urlPath = url.substringBefore('#').substringBefore('?').trimEnd('/')
        // Example: "…/clip.MP4?a=1#t" gives "mp4".
        val ext = urlPath.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.take(6)
        return if (ext.isEmpty()) "dat" else ext
    }

    internal suspend fun handleDownloadError(item: MediaItem, e: Exception, startBytes: Long = 0L) {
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
        val targetDir = if (extension.lowercase() == "html") CONTENT_DIR else STORAGE_DIR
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
            val stat = StatFs(STORAGE_DIR.absolutePath)
            var availableBytes = stat.availableBytes
            // Adequate threshold calculated based on device capacity:
            // - Use 3% of total capacity as a reasonable minimum
            // - Consider additionalBytes if provided
            val safetyThreshold = (stat.totalBytes * 3 / 100).coerceIn(50L * BYTES_PER_MB, MIN_FREE_DISK_SPACE)
            val requiredSpace = additionalBytes + safetyThreshold

            // Tenta liberar espaço antes de desistir
            if (availableBytes < requiredSpace) {
                 val bytesFreed = freeDiskSpace()
                 // Re-stats only when freeDiskSpace reports that bytes were released.
                 if (bytesFreed > 0) {
                     availableBytes = StatFs(STORAGE_DIR.absolutePath).availableBytes
                 }
            }

            if (availableBytes < requiredSpace) {
                val availableMB    = availableBytes / BYTES_PER_MB
                val thresholdMB    = requiredSpace / BYTES_PER_MB
                Log.e(TAG, "⚠️ Low disk space: ${availableMB}MB available, need ${thresholdMB}MB")
                val now = System.currentTimeMillis()
                // Alerta de disco só a cada 6h (e quando entra no estado de cheio).
                if (!diskFullState || now - lastDiskAlertAt > 6 * 3600_000L) {
                lastDiskAlertAt = now
                diskFullState = true
                RemoteLogger.log(
                    "error", "download",
                    "DISCO CHEIO: ${availableMB}MB livres, precisa ${thresholdMB}MB — downloads bloqueados, conteudo novo nao sera baixado"
                )
                }
                false
            } else {
                // The recovery message is sent once per transition out of the full state.
                if (diskFullState) {
                    diskFullState = false
                    RemoteLogger.log(
                        "info", "download",
                        "Espaço em disco normalizado: ${availableBytes / BYTES_PER_MB}MB livres"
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

    fun setNetworkState(isAvailable: Boolean) {
        externalNetworkState.set(isAvailable)
        if (isAvailable) {
            Log.d(TAG, "🌐 Network state updated via WebSocket: AVAILABLE")
        } else {
            Log.d(TAG, "🔌 Network state updated via WebSocket: UNAVAILABLE")
        }
    }

    /** Validação de leitura de item existente. Cacheia o resultado de listFiles do diretório "Music/". */
    private suspend fun itemExistsOnDisk(itemRelpath: String): Boolean {
        // An empty relpath returns false before storage is touched.
        if (itemRelpath.isEmpty()) return false
        val baseDir = MediaStorage.getStorageDir(context)
        val targetFile = File(baseDir, itemRelpath)
        if (!targetFile.exists()) return false

        // Cache do listFiles do diretório "Music/".
        val musicDir = File(baseDir, "Music")
        if (musicDir.exists() && musicDir.canRead()) {
            listFilesCacheMutex.withLock {
                val dirKey = musicDir.absolutePath
                if (!listFilesCache.containsKey(dirKey)) {
                    // Popula o cache com os primeiros 50 itens
                    listFilesCache[dirKey] = musicDir.listFiles()?.take(50)?.toTypedArray() ?: emptyArray()
                }
            }
        }
        // Validação de leitura: tenta ler os primeiros bytes do arquivo.
        return try {
            // Reading one byte proves the file can be opened. An empty file still returns true,
            // because read returns -1 without throwing.
            targetFile.inputStream().use { it.read(ByteArray(1)) }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Arquivo existe mas não pode ser lido: ${e.message}")
            false
        }
    }

    /** Limpa o cache de listFiles. */
    private fun clearListFilesCache() {
        listFilesCache.clear()
    }

    /** Atualiza o StateFlow da fila a partir de pendingItems */
    private suspend fun updateQueueState() {
        pendingMutex.withLock {
            // A copy is taken under the lock, so later changes to pendingItems do not show up in
            // the list the UI already holds.
            _itemQueue.value = pendingItems.toList()
        }
    }

    private suspend fun isInQueue(id: String): Boolean {
        pendingMutex.withLock {
            return pendingItems.any { it.id == id }
        }
    }

    internal fun isNetworkAvailable(): Boolean {
        // A true value from setNetworkState skips every system check. A false value does not mean
        // offline; it only falls through to ConnectivityManager.
        if (externalNetworkState.get()) {
            return true
        }
        // Em caso de erro inesperado, considera a rede disponível
        var available = true
        try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: Network? = manager.activeNetwork
            if (activeNetwork != null) {
                val networkCapabilities = manager.getNetworkCapabilities(activeNetwork)
                if (networkCapabilities != null &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ) {
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }
            // This runs when activeNetwork is null or lacks internet. Any network with the
            // INTERNET capability counts as available.
            for (network in manager.allNetworks) {
                val networkCapabilities = manager.getNetworkCapabilities(network)
                if (networkCapabilities != null &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ) {
                    Log.d(TAG, "🌐 Network found via allNetworks (activeNetwork was null)")
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }
            // The counter is reset only on success. The TCP ping is tried only from the second
            // consecutive failure on, and after that it is tried on every call until a check
            // succeeds.
            val failures = consecutiveNetworkFailures.incrementAndGet()
            if (failures >= MAX_NETWORK_FAILURES_BEFORE_PING && tcpPingCheck()) {
                Log.w(TAG, "🌐 ConnectivityManager reports no network, but TCP ping succeeded! Device has internet.")
                consecutiveNetworkFailures.set(0)
                return true
            }
            Log.w(TAG, "🔴 All network checks failed (attempt #$failures)")
            available = false
        } catch (e: Exception) {
            Log.e(TAG, "Error checking network", e)
        }
        return available
    }

    private fun isNetworkError(e: Exception): Boolean {
        val s = e.message?.lowercase(Locale.ROOT) ?: return false
        // The message is lowercased with Locale.ROOT, so "HTTP 503" matches. 5\d\d covers every
        // 5xx status, and 408, 425, 429 and 416 are treated as retryable too.
        if (Regex("http (408|425|429|5\\d\\d|416)").containsMatchIn(s)) {
            return true
        }
        // A null message returns false at once, so the exception type checks at the end only apply
        // to exceptions that carry a message.
        return s.contains("no network") ||
            (s.contains("network") && s.contains("unreachable")) ||
            s.contains("unable to resolve host") ||
            s.contains("failed to connect") ||
            s.contains("connection reset") ||
            s.contains("connection refused") ||
            s.contains("download timeout") ||
            s.contains("timed out") ||
            s.contains("timeout") ||
            (s.contains("socket") && (s.contains("closed") || s.contains("exception"))) ||
            s.contains("broken pipe") ||
            s.contains("econnrefused") ||
            s.contains("ehostunreach") ||
            s.contains("enetunreach") ||
            s.contains("unexpected end of stream") ||
            s.contains("end of stream") ||
            s.contains("incompleto") ||
            s.contains("stream was reset") ||
            s.contains("connection closed") ||
            s.contains("ssl handshake aborted") ||
            s.contains("connection abort") ||
            s.contains("recvfrom failed") ||
            s.contains("software caused connection abort") ||
            e is UnknownHostException ||
            e is ConnectException ||
            e is SocketTimeoutException ||
            e is NoRouteToHostException ||
            e is SSLException ||
            e is EOFException
    }

    private fun isStoragePermissionError(e: Exception): Boolean {
        return MediaStorage.isPermissionError(e.message)
    }

    /** Se a raiz de armazenamento mudou desde a última execução, migra os arquivos da raiz anterior. */
    private suspend fun migrateFromPreviousRootIfChanged() {
        try {
            val currentRoot = MediaStorage.getStorageDir(context)
            val previousPath = prefs.getString(PREF_STORAGE_ROOT, "")
            // On the first run no root is stored, so the current one is recorded and nothing is
            // migrated.
            if (previousPath.isEmpty()) {
                rememberRoot(currentRoot)
                return
            }
            if (previousPath == currentRoot.absolutePath) {
                return
            }
            val previousRoot = File(previousPath)
            Log.w(TAG, "🔀 Raiz mudou entre execuções: $previousPath → ${currentRoot.absolutePath}")
            RemoteLogger.log(
                "warning",
                "storage",
                "Raiz de armazenamento mudou entre execucoes ($previousPath -> ${currentRoot.absolutePath}) - migrando arquivos"
            )
            // When the old root is gone there is nothing to move, but the current root is still
            // recorded so later runs stop comparing against it.
            if (!previousRoot.isDirectory) {
                Log.w(TAG, "raiz anterior inacessível, nada a migrar: $previousPath")
            } else {
                migrateStorage(previousRoot, currentRoot)
            }
            // The root is recorded only after migration. If migration throws, the catch below
            // skips this line and the next run tries the migration again.
            rememberRoot(currentRoot)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao checar troca de raiz", e)
        }
    }

    private suspend fun migrateStorage(oldRoot: File, newRoot: File) {
        withContext(Dispatchers.IO) {
            // Move cada arquivo para o mesmo caminho relativo na nova raiz
            oldRoot.walkTopDown().filter { it.isFile }.forEach { source ->
                val target = File(newRoot, source.relativeTo(oldRoot).path)
                target.parentFile?.mkdirs()
                moveFile(source, target)
            }
        }
    }

    private fun moveFile(source: File, target: File): Boolean {
        return try {
            // A plain rename is tried first. If it fails, an existing target is deleted and the
            // rename is tried again. Copying with overwrite is the last resort.
            if (source.renameTo(target)) {
                return true
            }
            if (target.exists() && !target.delete()) {
                Log.w(TAG, "Could not delete existing: ${target.name}")
            }
            if (source.renameTo(target)) {
                return true
            }
            Log.w(TAG, "Rename failed, trying copy fallback...")
            source.copyTo(target, true)
            // Equal length is the only check on the copy. The source is deleted only after it
            // passes.
            if (target.exists() && target.length() == source.length()) {
                source.delete()
                Log.d(TAG, "Copy fallback successful")
                true
            } else {
                Log.e(TAG, "Copy verification failed")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Move file failed: ${e.message}")
            false
        }
    }

    private suspend fun rememberRoot(root: File) {
        try {
            prefs.putString(PREF_STORAGE_ROOT, root.absolutePath)
        } catch (e: Exception) {
            Log.w(TAG, "não consegui registrar a raiz: ${e.message}")
        }
    }

    private fun removeFileProgress(key: String) {
        val flow = _activeFileProgress
        // The map is copied and a new one is assigned, because StateFlow only emits a value that
        // differs from the previous one by equals.
        val map = flow.value.toMutableMap()
        map.remove(key)
        flow.value = map
    }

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
                (stuckMedia.filter { it.status == "pending_retry" } + stuckMedia.filter { it.status == "error" }).forEach { stuck ->
                    if (stuck.retryCount > 0) {
                         dao.saveMedia(stuck.copy(retryCount = 0))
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
    internal fun updateProgress() {
        scope.launch {
            try { progressMutex.withLock {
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
            } } catch (e: Exception) {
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
                        RemoteLogger.log("warning","download",
                            "Corpo HTML/texto salvo como .$ext — rejeitado (provável página de erro do servidor)")
                        return false
                    }
                }
            } catch (e: Exception) { return true }
        }
        return true
    }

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
        // With MAX_RETRIES = 3, counts 0 to 2 still download. At 3 or more the item is skipped,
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
                    "info",
                    "download",
                    "Self-heal: midia ${item.id} ja no disco e integra (status era ${cache.status}); evitado re-download"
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
                    "info",
                    "download",
                    "Midia ${item.id}: updated_at mudou sem o arquivo mudar (checksum igual) - re-download evitado"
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
                    Log.i(TAG, "🔄 Network restored: reset $resetCount failed downloads for retry")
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
            Log.d(TAG, "📺 Mode changed to: ${if (isPlaybackMode) "PLAYBACK (throttled)" else "DOWNLOAD (full speed)"}")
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
    // Chamado pelo worker (DownloadWorker): baixa o item; erros já são tratados em downloadItem
    internal suspend fun downloadQueuedItem(item: MediaItem) = downloadItem(item)

    // Re-enfileira a mídia para os workers (retentativa agendada por handleDownloadError)
    private suspend fun downloadMedia(item: MediaItem) = addToQueue(item)

    /**
     * Enfileira as mídias do manifesto que precisam de download (ver needsUpdate). Não apaga
     * nenhuma outra mídia: o OverlayManager passa uma lista de um item só; a limpeza é do
     * cleanupObsoleteFiles. [now] é o instante em que o manifesto chegou. Uma mídia já completa
     * no aparelho não baixa de novo: o painel recebe "completed" depois do "pending" da grade.
     */
    private suspend fun processManifestItems(medias: List<MediaItem>, now: Long) {
        var queued = 0
        for (item in medias) {
            if (needsUpdate(item)) {
                addToQueue(item)
                queued++
            } else {
                dao.getMedia(item.id)?.takeIf { it.status == "completed" }
                    ?.let { reporter.reportSuccess(item.id, fileSize = it.actualSize) }
            }
        }
        Log.d(TAG, "📋 Manifest processed: $queued/${medias.size} queued (${System.currentTimeMillis() - now}ms)")
        updateProgress()
    }
}
