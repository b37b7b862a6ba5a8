package app.overlay

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import app.autostart.PreferencesManager

import com.selronix.player.camada.AudioItem
import com.selronix.player.camada.AudioTrack
import com.selronix.player.sync.ScreenSync
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.RadioLogRequest
import com.selronix.player.sync.api.RadioPlay

import java.io.File

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Rádio Indoor — um [ExoPlayer] próprio que toca a sequência de áudio
 * por cima do conteúdo.
 *
 * Modos:
 *   baixar → baixa o volume quando houver som no vídeo;
 *   pausar → para a música enquanto o vídeo tem som;
 *   mudo   → marca o estado de mudo no [MuteController].
 */
class RadioPlayer(private val context: Context) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null

    private var items: List<AudioItem> = emptyList()
    private var mode = "baixar"
    private var baseVolume = 1f
    private var currentVolume = 1f
    private var index = -1
    private var lastKey = ""
    private var pausedByUser = false
    private var pausedByVideo = false
    private var endTask: Runnable? = null
    private var retryTask: Runnable? = null
    private var lastPlayStart = 0L

    // Índices que acabaram de falhar, com o instante (ms) em que podem tentar de novo.
    private val errorUntil = HashMap<Int, Long>()

    // Relatório de reprodução da rádio → backend.
    private val logQueue = ArrayList<RadioPlay>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var lastLogTime = 0L

    fun logPlay(item: AudioItem) {
        // Uses the server clock once ScreenSync has a fix, otherwise the device clock.
        val now = if (ScreenSync.hasClockFix()) ScreenSync.serverNowMs() else System.currentTimeMillis()
        synchronized(logQueue) {
            logQueue.add(RadioPlay(kindOf(item), item.mediaId, item.description,
                now, item.duration ?: 0, layoutId))
            // Caps the backlog at 300 plays by dropping the oldest, so a long time offline cannot
            // grow the queue without bound.
            while (logQueue.size > 300) logQueue.removeAt(0)
        }
        // A flush is tried once 20 plays are queued, and the 15 s throttle in sendLogs still
        // applies.
        if (logQueue.size >= 20) sendLogs()
    }

    fun sendLogs(force: Boolean = false) {
        val pending: List<RadioPlay>
        synchronized(logQueue) {
            if (logQueue.isEmpty()) return
            pending = ArrayList(logQueue)
        }
        // Unless forced, sends are at most once every 15 s. The stamp is set before the request,
        // so a failed send still waits out the window.
        if (!force && System.currentTimeMillis() - lastLogTime < 15_000) return
        lastLogTime = System.currentTimeMillis()
        scope.launch {
            try {
                val token = PreferencesManager(context).getToken() ?: return@launch
                val resp = ApiClient.api.radioLog(RadioLogRequest(token, pending))
                // Only the snapshot is removed, so plays queued while the request was in flight
                // stay for the next send. On failure the whole queue stays.
                if (resp.isSuccessful) synchronized(logQueue) { logQueue.removeAll(pending.toSet()) }
            } catch (e: Exception) {
                Log.d(TAG, "relatório ainda não enviado: ${e.message}")
            }
        }
    }

    // Carimbo do layout da sequência em curso — vai junto nos plays registrados.
    private var layoutId: String? = null

    private var muteListener: (() -> Unit)? = null

    /** Registra um callback chamado quando o estado de "mudo" muda. */
    fun setMuteListener(listener: () -> Unit) { muteListener = listener }

    private val videoHasSound: Boolean
        get() = try { MuteController.videoPlayingProvider.invoke() } catch (_: Exception) { false }

    // Último estado "vídeo com som" avisado no modo baixar.
    private var duckedByVideo = false

    // Tick de volume (a cada 400 ms).
    private val tickRunnable = object : Runnable {
        override fun run() {
            try { updateVolume() } catch (e: Exception) { Log.w(TAG, "tick: ${e.message}") }
            mainHandler.postDelayed(this, 400)
        }
    }

    /** Pausa a música. */
    fun pause() {
        pausedByUser = true
        try { player?.pause() } catch (_: Exception) {}
        cancelEndTimer()
    }

    /** Retoma a música (respeitando a pausa por vídeo no modo "pausar"). */
    fun resume() {
        pausedByUser = false
        if (!pausedByVideo && index >= 0) {
            try { player?.play() } catch (_: Exception) {}
            scheduleEnd()
        }
    }

    /** Agenda o avanço para o fim da faixa atual (com 20 s de folga). */
    fun scheduleEnd() {
        val item = items.getOrNull(index) ?: return
        // Streams never get an end timer. A pending timer is kept rather than doubled, so resume
        // after resume does not skip tracks.
        if (item.isStream || endTask != null) return
        val p = player ?: return
        val dur = if (p.duration > 0) p.duration else AudioScheduler.getDurationMillis(item)
        // This is the remaining time plus 20 s of slack. For example, a 180000 ms duration at
        // position 60000 gives 140000 ms.
        val left = (dur - p.currentPosition).coerceAtLeast(0) + 20_000
        endTask = Runnable { playNext() }; mainHandler.postDelayed(endTask!!, left)
    }

    fun hasNetwork(): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Exception) { true }

    // ── Interface pública ───────────────────────────────────────────────────────────

    /**
     * Aplica a sequência e o volume da faixa. Reage ao modo pausar/mudo no ato
     * e reinicia a sequência só quando ela de fato mudou.
     *
     * @param track     faixa principal (ou null, se não houver áudio)
     * @param modoTela  modo de tela (baixar / pausar / mudo)
     * @param trackScale volume geral (0–100)
     */
    fun loadTrack(track: AudioTrack?, layoutMediaId: String, modoTela: String, trackScale: Int) {
        val newItems = track?.contents
            ?.filterNotNull()
            ?.filter { !it.url.isNullOrBlank() && (it.isArquivo || it.isStream) }
            ?: emptyList()

        mode = modoTela
        val volPct = track?.volume ?: 100
        // Both percentages are clamped to 0–100 and multiplied. For example, 80 and 50 give 0.8 ×
        // 0.5 = 0.4.
        baseVolume = (volPct.coerceIn(0, 100) / 100f) * (trackScale.coerceIn(0, 100) / 100f)
        layoutId = layoutMediaId

        if (newItems.isEmpty()) { stop(); return }
        // The key covers every field that affects playback. Only a different key restarts the
        // sequence; an equal one just re-applies the volume.
        val key = newItems.joinToString("|") { "${it.type}:${it.mediaId}:${it.url}:${it.duration}:${it.start}:${it.expires}" }
        val changed = key != lastKey
        lastKey = key
        items = newItems
        ensurePlayer()

        // (Re)inicia o tick de volume.
        mainHandler.removeCallbacks(tickRunnable)
        mainHandler.post(tickRunnable)

        if (changed) {
            Log.i(TAG, "🎵 Sequência com ${newItems.size} itens (modo $mode, volume ${(baseVolume * 100).toInt()}%)")
            errorUntil.clear()
            // Resets the position so playNext searches with no current item.
            index = -1
            playNext()
        } else {
            applyVolume(targetVolume(videoHasSound)) // mesma sequência → só ajusta o volume
        }
        updateMuteState()
    }

    fun release() { stop(); try { player?.release() } catch (_: Exception) {}; player = null }

    // ── Núcleo ───────────────────────────────────────────────────────────────

    private fun ensurePlayer() {
        if (player != null) return
        player = ExoPlayer.Builder(context.applicationContext).build().apply {
            setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                false
            )
            repeatMode = Player.REPEAT_MODE_OFF
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        val cur = items.getOrNull(index)
                        // Only files advance on STATE_ENDED. Streams move on through the timer set
                        // in playItem.
                        if (cur != null && !cur.isStream) mainHandler.post { playNext() }
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    val cur = items.getOrNull(index)
                    Log.w(TAG, "❌ Falha ao tocar \"${cur?.description}\": ${error.errorCodeName}")
                    // Back-off before this index can be tried again: 60 s for a stream, 5 min for
                    // a file. nextPlayableIndex receives errorUntil.
                    if (index >= 0) errorUntil[index] = System.currentTimeMillis() +
                        if (cur != null && cur.isStream) 60_000L else 5 * 60_000L
                    // The next item is tried from the handler after 1 s, not inside the listener
                    // callback. Held as retryTask, so a stop or a new sequence cancels it.
                    retryTask = Runnable { playNext() }.also { mainHandler.postDelayed(it, 1_000) }
                }
            })
        }
    }

    fun stop() {
        mainHandler.removeCallbacks(tickRunnable)
        cancelScheduled()
        try { player?.stop(); player?.clearMediaItems() } catch (_: Exception) {}
        if (index >= 0) Log.i(TAG, "⏹ Rádio parada")
        index = -1
        lastKey = ""
        items = emptyList()
        updateMuteState()
        // Forced, so pending plays are sent despite the 15 s throttle.
        sendLogs(force = true) // descarrega os plays pendentes
    }

    private fun cancelScheduled() {
        endTask?.let { mainHandler.removeCallbacks(it) }; endTask = null
        retryTask?.let { mainHandler.removeCallbacks(it) }; retryTask = null
    }

    /** Cancela o timer de fim da música (não vale para streams). */
    private fun cancelEndTimer() {
        val cur = items.getOrNull(index) ?: return
        if (cur.isStream) return
        endTask?.let { mainHandler.removeCallbacks(it) }; endTask = null
    }

    /** Aplica o volume no player. */
    private fun applyVolume(vol: Float) { currentVolume = vol; try { player?.volume = vol } catch (_: Exception) {} }

    /** Volume alvo: cheio, ou baixo (modo baixar + vídeo com som). */
    private fun targetVolume(videoOn: Boolean = false): Float = when {
        // Ducks to 15 % of the base volume. For example, a base of 0.4 gives 0.06.
        mode == "baixar" && videoOn -> baseVolume * 0.15f
        else                        -> baseVolume
    }

    private fun updateVolume() {
        val p = player ?: return
        if (index < 0) return
        val withVideo = videoHasSound
        // Modo pausar: o som do vídeo PARA a música (via pausedByVideo).
        if (mode == "pausar") {
            if (withVideo && !pausedByVideo)        { pausedByVideo = true; p.pause(); cancelEndTimer()
                Log.d(TAG, "⏸ vídeo com som — música pausada") }
            else if (!withVideo && pausedByVideo)   { pausedByVideo = false; if (!pausedByUser) { p.play(); scheduleEnd() }
                Log.d(TAG, "▶ música retomada") }
        } else if (pausedByVideo) { pausedByVideo = false; if (!pausedByUser) { p.play(); scheduleEnd() } }
        // Modo baixar: avisa a troca de estado do áudio (o volume muda suave abaixo).
        if (mode == "baixar" && withVideo != duckedByVideo) {
            duckedByVideo = withVideo
            Log.d(TAG,
                if (withVideo) "🔉 vídeo com som — música baixa"
                else "🔊 música volta ao volume")
        }
        // Fade suave (0,12 por tick) até o volume alvo.
        var target = targetVolume(withVideo)
        // Steps 0.12 per 400 ms tick without overshooting. Going from 0 to 1.0 takes 9 ticks,
        // about 3.6 s.
        currentVolume = when { currentVolume < target -> min(target, currentVolume + 0.12f)
                               currentVolume > target -> max(target, currentVolume - 0.12f)
                               else -> target }
        applyVolume(currentVolume)
        // Even without 20 queued plays, a send is tried after 2 min without one.
        if (System.currentTimeMillis() - lastLogTime > 120_000) sendLogs() // rede de proteção (2 min)
    }

    private fun updateMuteState() {
        // Mute is reported only in mudo mode while an item is actually selected.
        val silent = mode == "mudo" && index >= 0 && !items.isEmpty()
        if (MuteController.isMuted != silent) {
            MuteController.isMuted = silent
            try { muteListener?.invoke() } catch (_: Exception) {}
        }
    }

    private fun playNext() {
        cancelScheduled()
        val now = System.currentTimeMillis()
        val online = hasNetwork()
        val next = AudioScheduler.nextPlayableIndex(items, index, now, errorUntil) { track ->
            val url = track.url ?: ""
            if (track.isStream) online
            else if (url.startsWith("file://")) File(url.removePrefix("file://")).exists() else online
        }
        // With nothing playable, playback stops and the search retries every 30 s while a sequence
        // is still loaded.
        if (next < 0) {
            try { player?.stop() } catch (_: Exception) {}
            index = -1
            // Nada tocável agora: tenta de novo em 30 s.
            retryTask = Runnable {
                if (items.isNotEmpty()) playNext()
            }
            mainHandler.postDelayed(retryTask!!, 30000)
            updateMuteState(); return
        }
        index = next
        playItem(items[next])
    }

    private fun playItem(item: AudioItem) {
        val p = player ?: return
        try {
            p.setMediaItem(MediaItem.fromUri(item.url!!))
            p.prepare()
            // Entra muda — o tick sobe o volume aos poucos.
            p.volume = 0f
            currentVolume = 0f
            // Either pause keeps the new item from starting until it is cleared.
            p.playWhenReady = !pausedByUser && !pausedByVideo
            lastPlayStart = System.currentTimeMillis()
            Log.i(TAG, "▶ ${kindOf(item)}: ${item.description}")
            logPlay(item)
            // Timer de fim: duração + 20 s de folga (streams sem folga).
            val delay = AudioScheduler.getDurationMillis(item) + (if (item.isStream) 0L else 20_000L)
            endTask = Runnable { playNext() }
            mainHandler.postDelayed(endTask!!, delay)
            // Se a faixa iniciou pausada (pausedByVideo/pausedByUser), cancela o timer.
            if (pausedByUser || pausedByVideo) cancelEndTimer()
        } catch (e: Exception) {
            Log.w(TAG, "tocar: ${e.message}")
            // A failure while preparing the item blocks that index for 60 s.
            if (index >= 0) errorUntil[index] = System.currentTimeMillis() + 60_000L
            retryTask = Runnable { playNext() }.also { mainHandler.postDelayed(it, 1_000) }
        }
        updateMuteState()
    }

    private fun kindOf(item: AudioItem): String =
        if (item.isStream) "radio" else if (item.kind == "spot") "spot" else "musica"

    companion object { private const val TAG = "RadioIndoor" }
}
