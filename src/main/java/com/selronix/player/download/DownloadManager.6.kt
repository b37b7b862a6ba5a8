package com.selronix.player.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import app.autostart.MediaStorage
import app.autostart.PreferencesManager
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.sync.api.MediaItem
import java.io.EOFException
import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Gerenciador de Downloads Automáticos
 */
class DownloadManager(
    private val context: Context,
    private val api: PlayTVApi,
    private val prefs: PreferencesManager,
    private val authManager: AuthManager
) {
    companion object {
        private const val TAG = "DownloadManager"
        private const val MAX_RECONNECT_ATTEMPTS = 50
        private const val MAX_LIST_ITEMS = 100_000

        // ==================== KEYS DE CONFIGURAÇÃO (PLANO B) ====================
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

    /**
     * Extra fields in server JSON are ignored instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val httpClient = HttpFactory.create(context)
    private val reconnectManager = ReconnectManager()
    private val serverValidator = ServerValidator()

    // Serializa indexCollection
    private val indexMutex = Mutex()

    private val externalNetworkState = java.util.concurrent.atomic.AtomicBoolean(false)

    // Falhas seguidas de detecção de rede; ao atingir o limite, tenta um ping TCP
    private val consecutiveNetworkFailures = AtomicInteger(0)
    private val MAX_NETWORK_FAILURES_BEFORE_PING = 3
    private val PREF_STORAGE_ROOT = "storage_root"

    /**
     * Reads and writes of pendingItems are done under pendingMutex.
     */
    internal val pendingItems = mutableListOf<MediaItem>()
    internal val pendingMutex = Mutex()

    fun setNetworkState(isAvailable: Boolean) {
        externalNetworkState.set(isAvailable)
        if (isAvailable) {
            android.util.Log.d(TAG, "🌐 Network state updated via WebSocket: AVAILABLE")
        } else {
            android.util.Log.d(TAG, "🔌 Network state updated via WebSocket: UNAVAILABLE")
        }
    }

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
    /** Cache de resultado de listFiles por diret\u00f3rio, protegido por mutex. */
    private val listFilesCacheMutex = kotlinx.coroutines.sync.Mutex()
    private val listFilesCache = mutableMapOf<String, Array<File>>()

    /** Valida\u00e7\u00e3o de leitura de item existente. Cacheia o resultado de listFiles do diret\u00f3rio "Music/". */
    private suspend fun itemExistsOnDisk(itemRelpath: String): Boolean {
        // An empty relpath returns false before storage is touched.
        if (itemRelpath.isEmpty()) return false
        val baseDir = MediaStorage.getStorageDir(context)
        val targetFile = File(baseDir, itemRelpath)
        if (!targetFile.exists()) return false

        // Cache do listFiles do diret\u00f3rio "Music/".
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
        // Valida\u00e7\u00e3o de leitura: tenta ler os primeiros bytes do arquivo.
        return try {
            // Reading one byte proves the file can be opened. An empty file still returns true,
            // because read returns -1 without throwing.
            targetFile.inputStream().use { it.read(ByteArray(1)) }
            true
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Arquivo existe mas n\u00e3o pode ser lido: ${e.message}")
            false
        }
    }

    /** Limpa o cache de listFiles. */
    private fun clearListFilesCache() {
        listFilesCache.clear()
    }

    /** Listener para itens na fila (observável pela UI) */
    private val _itemQueue = MutableStateFlow<List<MediaItem>>(emptyList())
    val itemQueue: StateFlow<List<MediaItem>> = _itemQueue.asStateFlow()

    /** Atualiza o StateFlow da fila a partir de pendingItems */
    private suspend fun updateQueueState() {
        pendingMutex.withLock {
            // A copy is taken under the lock, so later changes to pendingItems do not show up in
            // the list the UI already holds.
            _itemQueue.value = pendingItems.toList()
        }
    }

    private val MAX_KEEP_ALIVE_FAILURES = 3

    data class FileDownloadProgress(
        val itemId: String,
        val relpath: String,
        val videoKey: String?,
        val bytesReceived: Long,
        val bytesTotal: Long?,
        val percent: Int, // -1 = desconhecido (sem content-length)
        val speedBps: Long
    )

    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())
    val activeFileProgress: StateFlow<Map<String, FileDownloadProgress>> = _activeFileProgress.asStateFlow()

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
            // The counter is reset only on success. The TCP ping is tried only from the third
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

}
