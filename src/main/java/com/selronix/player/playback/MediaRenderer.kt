/*
 * Drives four stacked views, with the image, WebView, player and layout layers shown one at a
 * time. Every show method starts with begin, which bumps the generation, cancels the timer,
 * detaches the old player listener and stops a running layout or video. It then makes its own view
 * visible, hides the others, and either starts a timer (image and web), attaches a player listener
 * (video) or starts the layout. preloadVideo prepares the shared ExoPlayer under an image or web
 * page so that the next showVideo only has to press play. pause and resume save and restore the
 * remaining timer time.
 */
package com.selronix.player.playback

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.autostart.RemoteFlags
import coil.load
import com.selronix.player.layout.models.Layout
import com.selronix.player.layout.playback.LayoutPlayerView
import com.selronix.player.util.HtmlUtils
import java.io.File
import t5.Callback
import t5.MessageCallback

/**
 * Mostra um item por vez na tela principal: imagem (ImageView), vídeo (PlayerView/ExoPlayer),
 * página web (WebView) ou layout (LayoutPlayerView). Tudo na main thread.
 *
 * Cada render incrementa [renderGeneration]; listeners e timers de uma geração antiga não
 * fazem nada.
 */
class MediaRenderer(
    private val context: Context,
    val playerView: PlayerView,
    private val imageView: ImageView,
    private val webContainer: FrameLayout,
    private val layoutView: LayoutPlayerView,
) {
    /**
     * The current kind decides what begin, pause and resume act on.
     */
    private enum class Kind { NONE, IMAGE, VIDEO, WEB, LAYOUT }

    /**
     * Timers are posted to the main looper, so completion runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Written only by begin and stop; callbacks captured with an older value compare against it
     * and do nothing.
     */
    @Volatile
    var renderGeneration: Long = 0L
        private set

    /** true: o início da reprodução de um vídeo pré-carregado conta como primeiro quadro. */
    var preloadPrimeiroQuadro: Boolean = false

    /** Chamado quando o vídeo pré-carregado fica visível. */
    var onVideoPreparadoVisivel: (() -> Unit)? = null

    /** Chamado depois que o renderer cria um ExoPlayer novo (ex.: religar o watchdog). */
    var onPlayerCreated: (() -> Unit)? = null

    /**
     * One player is reused for every video and preload until recreatePlayer or release.
     */
    var player: ExoPlayer? = null
        private set

    var currentVideoUri: Uri? = null
        private set

    /** Posição do vídeo atual; null quando o item atual não é vídeo. */
    val currentPosition: Long?
        get() = if (kind == Kind.VIDEO) player?.currentPosition else null

    /** Primeiro quadro do vídeo atual já apareceu. */
    @Volatile
    var firstFrameRendered: Boolean = false
        private set

    /** Som dos vídeos desligado (modo "mudo" da rádio). */
    var videoMuted: Boolean = false
        set(value) {
            // Also applied to the live player at once; showVideo applies it again because a newly
            // built player starts at full volume.
            field = value
            try { player?.volume = if (value) 0f else 1f } catch (_: Exception) {}
        }

    private var kind = Kind.NONE
    private var webView: WebView? = null
    private var playerListener: Player.Listener? = null
    /**
     * Set by ensurePlayer and cleared by the next showVideo, so only the first video on a fresh
     * player gets the resize listener.
     */
    private var newPlayer = false
    /**
     * The URI prepared by preloadVideo; null means nothing is preloaded, and hideVideo keeps the
     * player visible while it is set.
     */
    private var preloadedUri: Uri? = null

    // Timer de imagem/web: pausa guarda o que falta.
    private var timer: Runnable? = null
    /**
     * Deadline in uptime milliseconds, so deep-sleep time is not counted.
     */
    private var timerDeadline = 0L
    /**
     * -1 means no paused time is saved; pause sets it to 0 or more and resume consumes it.
     */
    private var timerRemaining = -1L
    private var paused = false

    init {
        // No playback controls, and FIT letterboxes the video instead of cropping it.
        playerView.useController = false
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    fun marcarPrimeiroQuadro() {
        // Logs only the first call per item, because begin resets the flag.
        if (!firstFrameRendered) Log.d(TAG, "🎞️ Primeiro quadro (gen=$renderGeneration)")
        firstFrameRendered = true
    }

    /** Tira as camadas que cobriam o player (imagem/web do item anterior). */
    fun hideOverlaysAfterVideoFirstFrame() {
        // For image and web items the overlays are the content itself, so they stay.
        if (kind != Kind.VIDEO) return
        imageView.visibility = View.GONE
        // Clearing the drawable lets the image bitmap be released.
        imageView.setImageDrawable(null)
        if (webContainer.visibility != View.GONE) {
            webContainer.visibility = View.GONE
            // Loading a blank page stops the previous page's scripts and media.
            try { webView?.loadUrl("about:blank") } catch (_: Exception) {}
        }
    }

    /**
     * A muted or zero-volume video reports false even while frames advance.
     */
    fun isVideoPlaying(): Boolean =
        kind == Kind.VIDEO && !videoMuted && (player?.let { it.isPlaying && it.volume > 0f } ?: false)

    fun showImage(file: File, durationMs: Long, onCompletion: Callback, onError: MessageCallback) {
        // Called first so that any late callback from the previous item carries an older
        // generation.
        val gen = begin(Kind.IMAGE)
        imageView.visibility = View.VISIBLE
        // The error listener checks the generation, so a failure that arrives after the screen
        // moved on is not reported.
        imageView.load(file) {
            listener(onError = { _, result ->
                if (gen == renderGeneration) onError.invoke("Imagem inválida: ${result.throwable.message}")
            })
        }
        // hideVideo leaves the player visible when a preload is waiting under the image.
        hideVideo()
        hideWeb()
        // For example, a duration of 10000 fires completion after ten seconds of unpaused time.
        startTimer(gen, durationMs, onCompletion)
    }

    fun showWeb(file: File, durationMs: Long, onCompletion: Callback, onError: MessageCallback) {
        val gen = begin(Kind.WEB)
        // The WebView is created once, filling the container, and reused for every web item.
        val web = webView ?: WebView(context).also {
            it.settings.javaScriptEnabled = true
            it.settings.domStorageEnabled = true
            it.settings.allowFileAccess = true
            it.settings.mediaPlaybackRequiresUserGesture = false
            // Transparent background, so nothing is painted until the page draws.
            it.setBackgroundColor(0)
            it.webViewClient = WebViewClient()
            webContainer.addView(it, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            webView = it
            // A new WebView gets the current layer type straight away.
            applyWebViewLayer()
        }
        // Wrapper (iframe/slideshow) aponta a página real; senão o HTML baixado.
        val url = HtmlUtils.extractUrlFromWrapper(file) ?: Uri.fromFile(file).toString()
        try {
            // Resumed before loading, since pause may have called onPause on this same WebView.
            web.onResume()
            web.loadUrl(url)
        } catch (e: Exception) {
            // Returns before showing the container or starting the timer, so no completion
            // follows; the generation and kind have already changed.
            onError.invoke("WebView: ${e.message}")
            return
        }
        // The image layer is hidden only after the page load has started.
        webContainer.visibility = View.VISIBLE
        imageView.visibility = View.GONE
        hideVideo()
        startTimer(gen, durationMs, onCompletion)
    }

    fun showLayout(layout: Layout, onCompletion: Callback, onError: MessageCallback) {
        // No timer here; the layout reports its own end through the completion lambda.
        val gen = begin(Kind.LAYOUT)
        hideVideo()
        hideWeb()
        imageView.visibility = View.GONE
        layoutView.visibility = View.VISIBLE
        try {
            // The completion is guarded by the generation, so a layout that was stopped and
            // replaced cannot advance the playlist.
            layoutView.start(layout) { if (gen == renderGeneration) onCompletion.invoke() }
        } catch (e: Exception) {
            if (gen == renderGeneration) onError.invoke("Layout: ${e.message}")
        }
    }

    /**
     * Vídeo até o fim. A imagem/web anterior fica por cima até o primeiro quadro.
     */
    fun showVideo(file: File, onCompletion: Callback, onError: MessageCallback) {
        val uri = Uri.fromFile(file)
        // Pré-carregado que já falhou: é um vídeo que não começa, pula já.
        val preloadError = if (uri == preloadedUri) player?.playerError else null
        // Checked before begin, so a failed preload is reported without touching the item still on
        // screen.
        if (preloadError != null) {
            preloadedUri = null
            onError.invoke("ExoPlayer error: ${preloadError.message}")
            return
        }
        // Preloaded only if the URI matches and the player still exists.
        val preloaded = uri == preloadedUri && player != null
        // When the previous item was an image or web page, begin does not stop the player, so the
        // prepared preload survives.
        val gen = begin(Kind.VIDEO)
        // This may build a fresh player, which sets newPlayer for the choice below.
        val p = ensurePlayer()
        currentVideoUri = uri
        playerView.visibility = View.VISIBLE
        p.volume = if (videoMuted) 0f else 1f
        // A preload takes priority over a fresh player; for example, the first video after
        // recreatePlayer with no preload gets ResizeVideoPlayerListener.
        val listener: Player.Listener = when {
            preloaded -> {
                preloadPrimeiroQuadro = true
                PreloadVideoPlayerListener(p, this, gen, onCompletion, onError)
            }
            // Player recém-criado: reaplica o FIT quando o tamanho do vídeo chega.
            newPlayer -> ResizeVideoPlayerListener(p, this, gen, onCompletion, onError)
            else -> ShowVideoPlayerListener(p, this, gen, onCompletion, onError)
        }
        // Cleared here so that later videos on the same player get the plain listener.
        newPlayer = false
        playerListener = listener
        p.addListener(listener)
        try {
            // A preloaded item already has its media set and prepared; it only needs
            // playWhenReady.
            if (!preloaded) {
                p.setMediaItem(MediaItem.fromUri(uri))
                p.prepare()
            }
            p.playWhenReady = true
            p.play()
        } catch (e: Exception) {
            // A synchronous failure is reported here, while the listener stays attached until the
            // next begin or stop.
            onError.invoke("ExoPlayer error: ${e.message}")
        }
        // Cleared after use, so showing the same file again loads it fresh.
        preloadedUri = null
    }

    /** Prepara o próximo vídeo enquanto uma imagem/web está na tela. */
    fun preloadVideo(file: File) {
        // The player is free to prepare only while an image, web page or nothing is shown.
        if (kind == Kind.VIDEO || kind == Kind.LAYOUT) return
        try {
            val p = ensurePlayer()
            val uri = Uri.fromFile(file)
            // playWhenReady false lets it buffer and decode the first frame without starting
            // playback.
            p.playWhenReady = false
            p.setMediaItem(MediaItem.fromUri(uri))
            p.prepare()
            preloadedUri = uri
            // Por baixo da imagem/web (opacas): a superfície já recebe o primeiro quadro.
            playerView.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.w(TAG, "Preload falhou: ${e.message}")
            // After a failure there is no preload, so showVideo falls back to a full load.
            preloadedUri = null
        }
    }

    /** Libera o ExoPlayer atual e cria outro (decoder travado ou erro). */
    fun recreatePlayer() {
        // releasePlayer also clears the preload and listener; ensurePlayer then sets newPlayer and
        // fires onPlayerCreated.
        releasePlayer()
        ensurePlayer()
    }

    fun pause() {
        // Repeated calls do nothing, so the saved remaining time is not overwritten.
        if (paused) return
        paused = true
        when (kind) {
            Kind.VIDEO -> try { player?.pause() } catch (_: Exception) {}
            Kind.LAYOUT -> layoutView.pauseAreas()
            Kind.WEB -> try { webView?.onPause() } catch (_: Exception) {}
            else -> {}
        }
        timer?.let {
            handler.removeCallbacks(it)
            // For example, with a deadline of 10000 and a pause at 7000, 3000 ms is saved.
            timerRemaining = (timerDeadline - SystemClock.uptimeMillis()).coerceAtLeast(0L)
        }
    }

    fun resume() {
        if (!paused) return
        paused = false
        when (kind) {
            Kind.VIDEO -> try { player?.play() } catch (_: Exception) {}
            Kind.LAYOUT -> layoutView.resumeAreas()
            Kind.WEB -> try { webView?.onResume() } catch (_: Exception) {}
            else -> {}
        }
        val t = timer
        // Posts the saved remainder again and moves the deadline, so a later pause measures from
        // the new value.
        if (t != null && timerRemaining >= 0) {
            timerDeadline = SystemClock.uptimeMillis() + timerRemaining
            handler.postDelayed(t, timerRemaining)
            timerRemaining = -1L
        }
    }

    /** Para tudo e limpa a tela. */
    fun stop() {
        // Bumped so that every pending listener or timer from the current item becomes stale.
        renderGeneration++
        cancelTimer()
        paused = false
        detachListener()
        // The player is emptied but kept for reuse; only release frees it.
        try { player?.stop(); player?.clearMediaItems() } catch (_: Exception) {}
        preloadedUri = null
        currentVideoUri = null
        // With kind NONE, pause and resume touch only the timer.
        kind = Kind.NONE
        try { layoutView.stop() } catch (_: Exception) {}
        layoutView.visibility = View.GONE
        imageView.setImageDrawable(null)
        imageView.visibility = View.GONE
        hideWeb()
    }

    fun release() {
        // Stops first so that timers and listeners are gone before the player and WebView are
        // destroyed.
        stop()
        releasePlayer()
        try { webView?.destroy() } catch (_: Exception) {}
        webView = null
    }

    /** Limpa o cache web; o cache é do app, então vale também para as WebViews do pool das áreas. */
    fun limparCacheWeb() {
        // Does nothing if no main WebView has been created yet.
        try { webView?.clearCache(true) } catch (_: Exception) {}
        Log.i(TAG, "🧹 Cache web limpo")
    }

    /** Reaplica o tipo de camada da WebView principal (flag surface_mode do painel). */
    fun applyWebViewLayer() {
        // Any value other than hardware gives LAYER_TYPE_NONE.
        val hardware = RemoteFlags.surfaceMode.equals("hardware", ignoreCase = true)
        try {
            webView?.setLayerType(if (hardware) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE, null)
        } catch (_: Exception) {}
    }

    private fun begin(newKind: Kind): Long {
        // Incremented before the cleanup, so callbacks raised during the cleanup are already
        // stale.
        val gen = ++renderGeneration
        cancelTimer()
        paused = false
        detachListener()
        firstFrameRendered = false
        preloadPrimeiroQuadro = false
        if (kind == Kind.LAYOUT) {
            try { layoutView.stop() } catch (_: Exception) {}
            layoutView.visibility = View.GONE
        }
        // Going from video to video keeps the player running until showVideo replaces its media
        // item; any other switch stops it.
        if (kind == Kind.VIDEO && newKind != Kind.VIDEO) {
            try { player?.stop() } catch (_: Exception) {}
        }
        if (newKind != Kind.VIDEO) currentVideoUri = null
        kind = newKind
        return gen
    }

    private fun startTimer(gen: Long, durationMs: Long, onCompletion: Callback) {
        // Receives the generation so that its completion can be matched to this render.
        val r = ImageCompletionRunnable(this, gen, onCompletion)
        timer = r
        timerDeadline = SystemClock.uptimeMillis() + durationMs
        handler.postDelayed(r, durationMs)
    }

    private fun cancelTimer() {
        // Removing the callback is enough to cancel it, since it was only posted to this handler.
        timer?.let { handler.removeCallbacks(it) }
        timer = null
        timerRemaining = -1L
    }

    private fun ensurePlayer(): ExoPlayer {
        // Reused when present, so callbacks and newPlayer fire only for a newly built player.
        player?.let { return it }
        val p = ExoPlayer.Builder(context).build()
        player = p
        playerView.player = p
        newPlayer = true
        Log.d(TAG, "ExoPlayer criado")
        // Exceptions from the callback are swallowed so that player creation still succeeds.
        try { onPlayerCreated?.invoke() } catch (_: Exception) {}
        return p
    }

    private fun releasePlayer() {
        detachListener()
        val p = player ?: return
        // The field is cleared before release, so nothing picks up the player while it is being
        // torn down.
        player = null
        preloadedUri = null
        playerView.player = null
        try { p.release() } catch (_: Exception) {}
    }

    private fun detachListener() {
        // The listener is removed from the current player only; after releasePlayer there is none
        // left to remove it from.
        playerListener?.let { l -> try { player?.removeListener(l) } catch (_: Exception) {} }
        playerListener = null
    }

    private fun hideVideo() {
        // INVISIBLE rather than GONE; skipped while a preload is pending, so the surface keeps
        // receiving frames.
        if (preloadedUri == null) playerView.visibility = View.INVISIBLE
    }

    private fun hideWeb() {
        // Returns early when already hidden, which avoids reloading the blank page each time.
        if (webContainer.visibility == View.GONE) return
        webContainer.visibility = View.GONE
        try { webView?.loadUrl("about:blank") } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "MediaRenderer"
    }
}
