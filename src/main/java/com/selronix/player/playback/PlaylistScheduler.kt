package com.selronix.player.playback

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.selronix.player.layout.models.Layout
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.ViewsSyncManager
import com.selronix.player.sync.api.ManifestResponse
import com.selronix.player.sync.api.MediaItem
import com.selronix.player.util.Constants
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import parser.LayoutParser

/**
 * Toca as mídias baixadas do manifesto salvo, na ordem do manifesto, em loop:
 * imagens pela duração, vídeos até o fim, páginas web pela duração e layouts (module 101)
 * pelo total_duration do layout. Um item que falha é pulado. A lista é relida do banco
 * a cada volta, então um manifesto novo entra na volta seguinte.
 *
 * Tudo na main thread, exceto a leitura do banco.
 */
class PlaylistScheduler(
    private val scope: CoroutineScope,
    private val dao: AppDao,
    private val renderer: MediaRenderer,
    private val viewsSyncManager: ViewsSyncManager,
    /** Chamado ao iniciar cada item: o layout em tela, ou null para imagem/vídeo/web. */
    private val onLayoutChanged: (Layout?) -> Unit = {},
    /** Chamado (uma vez por start) quando uma volta inteira não tem nada tocável. */
    private val onNothingPlayable: () -> Unit = {},
) {
    internal enum class Kind { IMAGE, VIDEO, WEB, LAYOUT }

    internal data class PlayItem(
        val mediaId: String,
        val kind: Kind,
        val file: File,
        val durationMs: Long,
        val position: Int,
    )

    private val handler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    @Volatile
    var isPaused: Boolean = false
        private set

    @Volatile
    var isRunning: Boolean = false
        private set

    /** Id da mídia em tela (null parado ou entre itens). */
    @Volatile
    var currentMediaId: String? = null
        private set

    private var items: List<PlayItem> = emptyList()
    private var index = 0
    private var current: PlayItem? = null
    private var loadJob: Job? = null
    private var playedThisLoop = 0
    private var reportedEmpty = false
    private var advancePending = false

    // Tempo em tela do item atual, sem as pausas (para o registro de exibição).
    private var itemStartedAt = 0L
    private var pausedAt = 0L
    private var pausedTotal = 0L

    // Cada item tocado recebe um token; callbacks de um item antigo não avançam.
    private var playToken = 0L

    private val retryRunnable = Runnable { advance() }

    init {
        renderer.onVideoPreparadoVisivel = {
            // O vídeo pré-carregado só conta a partir de quando aparece.
            itemStartedAt = SystemClock.elapsedRealtime()
            pausedTotal = 0L
        }
    }

    fun start() {
        if (isRunning) return
        Log.i(TAG, "▶️ Scheduler iniciado")
        isRunning = true
        isPaused = false
        advancePending = false
        reportedEmpty = false
        items = emptyList()
        index = 0
        advance()
    }

    fun stop() {
        if (!isRunning && current == null) return
        Log.i(TAG, "⏹️ Scheduler parado")
        isRunning = false
        isPaused = false
        advancePending = false
        loadJob?.cancel()
        loadJob = null
        handler.removeCallbacks(retryRunnable)
        playToken++
        current = null
        currentMediaId = null
        renderer.stop()
        onLayoutChanged(null)
    }

    fun pause() {
        if (!isRunning || isPaused) return
        isPaused = true
        pausedAt = SystemClock.elapsedRealtime()
        renderer.pause()
        Log.i(TAG, "⏸️ Pausado em ${current?.mediaId}")
    }

    fun resume() {
        if (!isPaused) return
        isPaused = false
        pausedTotal += SystemClock.elapsedRealtime() - pausedAt
        renderer.resume()
        Log.i(TAG, "▶️ Retomado em ${current?.mediaId}")
        if (advancePending) {
            advancePending = false
            advance()
        }
    }

    fun togglePause() {
        if (isPaused) resume() else pause()
    }

    /** Renderiza de novo o item atual (recuperação). true se o render começou. */
    suspend fun reloadCurrentItem(): Boolean = withContext(Dispatchers.Main) {
        val item = current
        if (!isRunning || item == null || !item.file.exists()) return@withContext false
        Log.w(TAG, "🔁 Recarregando ${item.mediaId}")
        if (item.kind == Kind.VIDEO) renderer.recreatePlayer()
        play(item)
    }

    private fun advance() {
        if (!isRunning) return
        if (isPaused) {
            advancePending = true
            return
        }
        if (index >= items.size) {
            loadAndStartLoop()
            return
        }
        val item = items[index++]
        if (!play(item)) advance()
    }

    private fun loadAndStartLoop() {
        if (loadJob?.isActive == true) return
        loadJob = scope.launch(Dispatchers.Main) {
            val loaded = try {
                loadItems()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Falha lendo o manifesto salvo: ${e.message}")
                emptyList()
            }
            if (!isRunning) return@launch
            val wasEmptyLoop = items.isNotEmpty() && playedThisLoop == 0
            items = loaded
            index = 0
            playedThisLoop = 0
            if (loaded.isEmpty() || wasEmptyLoop) {
                Log.w(TAG, "Nenhum item tocável; nova tentativa em ${RETRY_MS / 1000}s")
                if (!reportedEmpty) {
                    reportedEmpty = true
                    onNothingPlayable()
                }
                if (isRunning) handler.postDelayed(retryRunnable, RETRY_MS)
                items = emptyList()
                return@launch
            }
            if (Constants.DEBUG_SCHEDULER) Log.d(TAG, "Volta com ${loaded.size} itens: ${loaded.map { it.mediaId }}")
            advance()
        }
    }

    /**
     * Toca [item]; false se não deu para começar (arquivo sumiu, layout ilegível).
     */
    private fun play(item: PlayItem): Boolean {
        if (!item.file.exists()) {
            Log.w(TAG, "⏭️ Arquivo ausente, pulando ${item.mediaId}: ${item.file}")
            return false
        }
        val token = ++playToken
        current = item
        currentMediaId = item.mediaId
        itemStartedAt = SystemClock.elapsedRealtime()
        pausedTotal = 0L
        val onCompletion: () -> Unit = { handler.post { finishItem(token, item) } }
        val onError: (String) -> Unit = { msg -> handler.post { failItem(token, item, msg) } }
        if (Constants.DEBUG_SCHEDULER) Log.d(TAG, "▶ ${item.kind} ${item.mediaId} (${item.durationMs}ms)")
        when (item.kind) {
            Kind.IMAGE -> renderer.showImage(item.file, item.durationMs, onCompletion, onError)
            Kind.WEB -> renderer.showWeb(item.file, item.durationMs, onCompletion, onError)
            Kind.VIDEO -> renderer.showVideo(item.file, onCompletion, onError)
            Kind.LAYOUT -> {
                val layout = try {
                    LayoutParser.parse(item.file.readText(), item.mediaId, item.position).firstOrNull()
                } catch (e: Exception) {
                    null
                }
                if (layout == null) {
                    Log.w(TAG, "⏭️ Layout ilegível, pulando ${item.mediaId}")
                    current = null
                    currentMediaId = null
                    return false
                }
                renderer.showLayout(layout, onCompletion, onError)
                onLayoutChanged(layout)
            }
        }
        if (item.kind != Kind.LAYOUT) onLayoutChanged(null)
        preloadNext(item)
        return true
    }

    private fun preloadNext(now: PlayItem) {
        if (now.kind != Kind.IMAGE && now.kind != Kind.WEB) return
        val next = items.getOrNull(index) ?: return
        if (next.kind == Kind.VIDEO && next.file.exists()) renderer.preloadVideo(next.file)
    }

    private fun finishItem(token: Long, item: PlayItem) {
        if (token != playToken || !isRunning) return
        playedThisLoop++
        val seconds = (SystemClock.elapsedRealtime() - itemStartedAt - pausedTotal) / 1000L
        try {
            viewsSyncManager.recordView(item.mediaId, seconds.coerceAtLeast(0L))
        } catch (e: Exception) {
            Log.w(TAG, "recordView falhou: ${e.message}")
        }
        advance()
    }

    private fun failItem(token: Long, item: PlayItem, message: String) {
        if (token != playToken || !isRunning) return
        Log.w(TAG, "⏭️ Falha em ${item.mediaId}: $message — pulando")
        if (item.kind == Kind.VIDEO) renderer.recreatePlayer()
        advance()
    }

    /** Itens do manifesto salvo cujo download terminou, na ordem do manifesto. */
    private suspend fun loadItems(): List<PlayItem> {
        val manifest = dao.getManifest() ?: return emptyList()
        val medias = withContext(Dispatchers.Default) {
            gson.fromJson(manifest.json, ManifestResponse::class.java)?.medias
        } ?: return emptyList()
        val result = ArrayList<PlayItem>()
        for (media in medias) {
            // Gson pode deixar id nulo apesar do tipo.
            @Suppress("SENSELESS_COMPARISON")
            if (media == null || media.id == null) continue
            val cache = dao.getMedia(media.id)
            if (cache == null || cache.status != "completed" || cache.filePath.isEmpty()) continue
            val file = File(cache.filePath)
            val kind = kindOf(media, file) ?: continue
            val durationMs = ((media.duration ?: 0).takeIf { it > 0 } ?: DEFAULT_DURATION_S) * 1000L
            result.add(PlayItem(media.id, kind, file, durationMs, media.position))
        }
        return result
    }

    companion object {
        private const val TAG = "PlaylistScheduler"
        private const val DEFAULT_DURATION_S = 10
        private const val RETRY_MS = 30_000L
        private const val LAYOUT_MODULE_ID = 101

        private val VIDEO_EXT = setOf("mp4", "m4v", "mkv", "webm", "mov", "avi", "3gp", "ts", "mpg", "mpeg")
        private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
        private val WEB_EXT = setOf("html", "htm")

        /** Tipo do item: module 101 é layout; senão o `type` do manifesto, ou a extensão. */
        internal fun kindOf(media: MediaItem, file: File): Kind? {
            if (media.moduleId == LAYOUT_MODULE_ID) return Kind.LAYOUT
            val type = media.type?.lowercase().orEmpty()
            return when {
                type.contains("video") -> Kind.VIDEO
                type.contains("image") || type.contains("imagem") -> Kind.IMAGE
                type.contains("web") || type.contains("html") || type.contains("url") -> Kind.WEB
                else -> when (file.extension.lowercase()) {
                    in VIDEO_EXT -> Kind.VIDEO
                    in IMAGE_EXT -> Kind.IMAGE
                    in WEB_EXT -> Kind.WEB
                    else -> null
                }
            }
        }
    }
}
