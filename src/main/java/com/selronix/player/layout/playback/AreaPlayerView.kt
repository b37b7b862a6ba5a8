/*
 * Plays one layout area from a clock of elapsed seconds. seekPlaylist maps the clock onto
 * cumulative slot ends to choose the item. showItem then attaches one child view for that item: a
 * TextureView driven by ExoPlayer for video, a Coil-loaded ImageView, or a pooled WebView, and it
 * detaches the other two kinds. currentIndex, currentItem, paused and the per-media audio
 * overrides are shared between the tick path, the pause/resume and audio commands, and
 * onAreaUpdated. After release, the next seekPlaylist rebuilds the views from the items already
 * loaded.
 */
package com.selronix.player.layout.playback

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import coil.load
import coil.request.Disposable
import com.selronix.player.layout.models.AreaContent
import com.selronix.player.layout.models.LayoutArea
import com.selronix.player.util.HtmlUtils
import java.io.File

/**
 * Player de UMA área de layout. Toca os conteúdos da área em ordem no relógio do layout
 * ([seekPlaylist], chamado pelo LayoutPlayerView a cada tick): cada item ocupa sua duração,
 * a sequência se repete dentro do layout e o vídeo é mantido em passo com o relógio.
 */
class AreaPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "AreaPlayerView"
        // Desvio máximo entre o vídeo e o relógio do layout antes de um seekTo (o relógio anda em segundos inteiros).
        private const val DRIFT_TOLERANCE_MS = 1500L
    }

    /**
     * Chosen by kindOf from the item type and URL. NONE covers a missing URL or an unknown type.
     */
    private enum class Kind { VIDEO, IMAGE, WEB, NONE }

    /**
     * Nothing plays until this is set. Assigning it after the first tick does not reload items or
     * decoration, because prepared is already true; onAreaUpdated does that reload.
     */
    var area: LayoutArea? = null

    // Rotação do layout. O container raiz já é rotacionado; o vídeo vai numa TextureView, que acompanha a rotação.
    var videoRotation: Float = 0f

    /**
     * Used in log lines and as the key under which the WebView is taken from and returned to the
     * pool.
     */
    val areaKey: String get() = "area_${area?.areaId}"

    private var items: List<AreaContent> = emptyList()
    /**
     * slotEndsMs[i] is the cumulative end of item i in ms, so the last entry is the cycle length.
     */
    private var slotEndsMs = LongArray(0)
    private var prepared = false
    /**
     * A value of -1 forces showItem on the next tick. release, a dead renderer and an unmatched
     * item after onAreaUpdated all set it.
     */
    private var currentIndex = -1
    private var currentItem: AreaContent? = null
    private var paused = false

    private var player: ExoPlayer? = null
    private var videoFrame: AspectRatioFrameLayout? = null
    /**
     * Reset to -1 for each new item so that the first poll compares against a position that cannot
     * occur.
     */
    private var lastPolledPositionMs = -1L
    // Áudio ligado/desligado por comando, por mediaId (sobrepõe AreaContent.audio).
    private val audioOverrides = mutableMapOf<String, Boolean>()

    private var imageView: ImageView? = null
    private var imageRequest: Disposable? = null

    private var webHandle: AreaWebViewPool.AreaWebViewHandle? = null

    /**
     * The aspect ratio includes the pixel ratio: 1920x1080 with square pixels gives 1.78.
     */
    private val videoListener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) {
                videoFrame?.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "ExoPlayer error na $areaKey: ${error.message}")
        }
    }

    /**
     * Returning true tells the WebView the crash was handled, so the app process is not killed.
     * Only this area's current view is discarded.
     */
    private val webClient = object : WebViewClient() {
        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            val handle = webHandle
            if (handle != null && handle.webView === view) {
                Log.w(TAG, "Renderer da WebView da $areaKey morreu — descartando")
                webHandle = null
                AreaWebViewPool.discard(handle.key)
                // O próximo tick mostra o item de novo numa WebView nova.
                currentIndex = -1
            }
            return true
        }
    }

    /**
     * Example: durations 5000, 10000 and 3000 give ends [5000, 15000, 18000]. At 20 s, 20000 %
     * 18000 = 2000 selects item 0. At 7 s, 7000 selects item 1 with an offset of 7000 - 5000 =
     * 2000 into its slot.
     */
    fun seekPlaylist(elapsedSeconds: Long) {
        val a = area ?: return
        if (!prepared) {
            prepared = true
            applyDecoration(a)
            loadItems(a)
        }
        // An empty area returns here. A zero total duration also returns, which avoids a modulo by
        // zero.
        val cycleMs = slotEndsMs.lastOrNull() ?: return
        if (cycleMs <= 0L) return
        val posMs = (elapsedSeconds * 1000L) % cycleMs
        // An item with zero duration has the same end as the one before it, so it is never picked.
        var index = items.size - 1
        for (i in items.indices) {
            if (posMs < slotEndsMs[i]) { index = i; break }
        }
        // The view is rebuilt only when the index changes. With a single item it stays on screen
        // across cycles, and a video in it loops through REPEAT_MODE_ONE.
        if (index != currentIndex) showItem(index)
        if (kindOf(items[index]) == Kind.VIDEO) {
            val slotStart = if (index == 0) 0L else slotEndsMs[index - 1]
            keepVideoInStep(posMs - slotStart)
        }
    }

    /** true só se o item atual é um vídeo tocando cuja posição mudou desde a última consulta. */
    val isVideoAdvancing: Boolean
        get() {
            // Each read records the position, so two reads with no playback in between give false
            // on the second read.
            val p = player
            val item = currentItem
            if (p == null || item == null || kindOf(item) != Kind.VIDEO || !p.isPlaying) return false
            val pos = p.currentPosition
            val advancing = pos != lastPolledPositionMs
            lastPolledPositionMs = pos
            return advancing
        }

    val currentVideoMediaId: String?
        get() = currentItem?.takeIf { kindOf(it) == Kind.VIDEO }?.mediaId

    /**
     * Returns false unless the current item is a video that has a player.
     */
    fun setAudioEnabled(enabled: Boolean): Boolean {
        val item = currentItem ?: return false
        val p = player ?: return false
        if (kindOf(item) != Kind.VIDEO) return false
        // The override is stored by mediaId, so volumeFor applies it again on later cycles and
        // after hot swaps. An item with no mediaId changes only the current playback.
        item.mediaId?.let { audioOverrides[it] = enabled }
        p.volume = if (enabled) 1f else 0f
        return true
    }

    /**
     * Ticks keep switching items while paused. A new video is prepared but does not start, and a
     * new WebView is not resumed.
     */
    fun pauseArea() {
        paused = true
        player?.pause()
        webHandle?.webView?.onPause()
    }

    /**
     * No seek is made here; the next tick's keepVideoInStep pulls the video back to the clock.
     */
    fun resume() {
        paused = false
        if (currentItem?.let { kindOf(it) } == Kind.VIDEO) player?.play()
        webHandle?.webView?.onResume()
    }

    /** Hot swap: mesma geometria, conteúdos novos. O item em exibição continua se ainda estiver na área. */
    fun onAreaUpdated(area: LayoutArea) {
        this.area = area
        // Marked prepared so that the next tick does not apply decoration and load items a second
        // time.
        prepared = true
        applyDecoration(area)
        loadItems(area)
        val old = currentItem
        // The item matches on type (case-insensitive), url and mediaId. The tick may still pick
        // another index if the slot timings changed.
        currentIndex = if (old == null) -1 else items.indexOfFirst {
            it.type.equals(old.type, ignoreCase = true) && it.url == old.url && it.mediaId == old.mediaId
        }
        if (currentIndex >= 0) {
            currentItem = items[currentIndex]
            // Volume is refreshed because the item's audio flag may differ in the new contents.
            if (kindOf(items[currentIndex]) == Kind.VIDEO) player?.volume = volumeFor(items[currentIndex])
        }
        Log.d(TAG, "🔀 $areaKey atualizada: ${items.size} itens, item atual ${if (currentIndex >= 0) "mantido" else "trocado no próximo tick"}")
    }

    /** Libera o player, devolve a WebView ao pool e cancela imagens. Pode ser chamado duas vezes. */
    fun release() {
        // prepared is left true, so a later seekPlaylist shows the items again with a newly built
        // player.
        returnWebView()
        clearImage()
        player?.let {
            it.removeListener(videoListener)
            it.release()
        }
        player = null
        videoFrame = null
        imageView = null
        currentIndex = -1
        currentItem = null
        removeAllViews()
    }

    private fun loadItems(a: LayoutArea) {
        items = a.contents
        var acc = 0L
        // Each element accumulates the durations so far: 5000, 10000, 3000 gives 5000, 15000,
        // 18000.
        slotEndsMs = LongArray(items.size) { i -> acc += items[i].durationMs; acc }
    }

    private fun kindOf(item: AreaContent): Kind {
        val url = item.url
        if (url.isNullOrEmpty()) return Kind.NONE
        // For FABRIC the query is ignored: "page.html?v=2" is WEB and "canvas.png" is IMAGE.
        return when (item.type?.uppercase()) {
            "VIDEO" -> Kind.VIDEO
            "IMAGE" -> Kind.IMAGE
            "WEB" -> Kind.WEB
            // FABRIC com URL: a página baixada (.html) ou a imagem renderizada do canvas.
            "FABRIC" -> if (url.substringBefore('?').endsWith(".html", ignoreCase = true) ||
                url.substringBefore('?').endsWith(".htm", ignoreCase = true)) Kind.WEB else Kind.IMAGE
            else -> Kind.NONE
        }
    }

    private fun showItem(index: Int) {
        val item = items[index]
        currentIndex = index
        currentItem = item
        lastPolledPositionMs = -1L
        val kind = kindOf(item)
        Log.d(TAG, "▶️ $areaKey item ${index + 1}/${items.size}: ${item.type} ${item.url}")
        // The other kinds are torn down first, so only one kind of child stays attached to the
        // view.
        if (kind != Kind.VIDEO) stopVideo()
        if (kind != Kind.IMAGE) clearImage()
        if (kind != Kind.WEB) returnWebView()
        when (kind) {
            Kind.VIDEO -> playVideo(item)
            Kind.IMAGE -> showImage(item.url!!)
            Kind.WEB -> showWeb(item.url!!)
            Kind.NONE -> Log.w(TAG, "Conteúdo sem exibição na $areaKey: ${item.type}")
        }
    }

    private fun volumeFor(item: AreaContent): Float {
        // An override wins over the item's own flag. A null audio flag means muted.
        val enabled = item.mediaId?.let { audioOverrides[it] } ?: (item.audio == true)
        return if (enabled) 1f else 0f
    }

    private fun playVideo(item: AreaContent) {
        // One player is built on first use and reused for later video items. Repeat-one makes a
        // video shorter than its slot loop.
        val p = player ?: ExoPlayer.Builder(context).build().also {
            it.repeatMode = Player.REPEAT_MODE_ONE
            it.addListener(videoListener)
            player = it
        }
        // The frame and its TextureView are bound to the player once, on creation. release clears
        // both so they are rebuilt.
        val frame = videoFrame ?: AspectRatioFrameLayout(context).also { f ->
            val textureView = TextureView(context)
            f.addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            p.setVideoTextureView(textureView)
            videoFrame = f
        }
        // Any other fit value, or none, uses FILL, which stretches the video to the area.
        frame.resizeMode = when (area?.fit?.lowercase()) {
            "contain" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            "cover" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
        // stopVideo detaches the frame, so it must be attached again for each new video.
        if (frame.parent == null) {
            addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        }
        p.setMediaItem(MediaItem.fromUri(item.url!!))
        p.volume = volumeFor(item)
        p.prepare()
        // While paused the video is prepared but does not play.
        p.playWhenReady = !paused
    }

    /**
     * Example: duration 10000 and offset 12500 give target 2500. Position 9800 gives a drift of
     * 7300, which becomes -2700 and leads to a seek. Position 2000 gives -500, which normalises to
     * 9500 and then to -500, so no seek is made.
     */
    private fun keepVideoInStep(offsetMs: Long) {
        val p = player ?: return
        // No seeks are made while paused, buffering or idle.
        if (paused || p.playbackState != Player.STATE_READY) return
        val duration = p.duration
        val target = if (duration > 0) offsetMs % duration else offsetMs
        var drift = p.currentPosition - target
        if (duration > 0) {
            // Distância circular: o vídeo em loop pode ter acabado de voltar ao início.
            drift = ((drift % duration) + duration) % duration
            // This maps the drift into the range -duration/2 to duration/2.
            if (drift > duration / 2) drift -= duration
        }
        if (kotlin.math.abs(drift) > DRIFT_TOLERANCE_MS) {
            Log.d(TAG, "⏩ $areaKey vídeo fora de passo (${drift}ms) — seekTo $target")
            p.seekTo(target)
        }
    }

    /**
     * The player is kept for reuse; only its media and the frame are removed.
     */
    private fun stopVideo() {
        player?.let {
            it.stop()
            it.clearMediaItems()
        }
        videoFrame?.let { removeView(it) }
    }

    private fun showImage(url: String) {
        val iv = imageView ?: ImageView(context).also { imageView = it }
        iv.scaleType = when (area?.fit?.lowercase()) {
            "contain" -> ImageView.ScaleType.FIT_CENTER
            "cover" -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_XY
        }
        if (iv.parent == null) addView(iv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The earlier request is cancelled so that a slow load cannot overwrite the new image.
        imageRequest?.dispose()
        imageRequest = iv.load(url)
    }

    private fun clearImage() {
        imageRequest?.dispose()
        imageRequest = null
        imageView?.let {
            it.setImageDrawable(null)
            removeView(it)
        }
    }

    private fun showWeb(url: String) {
        // Each area holds one pooled WebView for as long as it shows web items in a row.
        val handle = webHandle ?: AreaWebViewPool.acquire(areaKey, context).also { webHandle = it }
        val webView = handle.webView
        if (webView.parent == null) addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The client is set each time because a pooled view may have been used with another
        // client.
        webView.webViewClient = webClient
        webView.visibility = View.VISIBLE
        if (!paused) webView.onResume()
        // HTML baixado que só embrulha outra página (iframe/slideshow): carrega a página real.
        val pageUrl = if (url.startsWith("file://")) {
            // If nothing is extracted from the wrapper, the downloaded file itself is loaded.
            HtmlUtils.extractUrlFromWrapper(File(url.removePrefix("file://"))) ?: url
        } else url
        webView.loadUrl(pageUrl)
    }

    private fun returnWebView() {
        val handle = webHandle ?: return
        webHandle = null
        // recycle hands the view back for reuse, unlike discard, which is used after a renderer
        // crash.
        AreaWebViewPool.recycle(handle.key)
    }

    private fun parseColor(value: String?): Int? =
        try { if (value.isNullOrBlank()) null else Color.parseColor(value.trim()) } catch (_: Exception) { null }

    private fun applyDecoration(a: LayoutArea) {
        val border = a.border
        // The area's own radius takes precedence over the border radius, with 0 as the default.
        val radius = (a.cornerRadius ?: border?.radius ?: 0).toFloat()
        val bg = parseColor(a.bgColor)?.let { c ->
            val opacity = (a.bgOpacity ?: 100).coerceIn(0, 100)
            // Opacity scales the colour's existing alpha: "#80FF0000" at 50 gives alpha 128*50/100
            // = 64. An invalid colour leaves the background transparent.
            Color.argb(Color.alpha(c) * opacity / 100, Color.red(c), Color.green(c), Color.blue(c))
        }
        background = GradientDrawable().apply {
            setColor(bg ?: Color.TRANSPARENT)
            cornerRadius = radius
        }
        // Children are clipped to the rounded outline only when there is a radius.
        clipToOutline = radius > 0f
        if (border != null && border.width > 0) {
            val w = border.width
            foreground = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                cornerRadius = radius
                // A dashed border draws 3w on and 2w off, so w=2 gives 6 on and 4 off. A dotted
                // border uses w for both. An unparsable colour makes the stroke invisible.
                when (border.style?.lowercase()) {
                    "dashed" -> setStroke(w, parseColor(border.color) ?: Color.TRANSPARENT, 3f * w, 2f * w)
                    "dotted" -> setStroke(w, parseColor(border.color) ?: Color.TRANSPARENT, w.toFloat(), w.toFloat())
                    else -> setStroke(w, parseColor(border.color) ?: Color.TRANSPARENT)
                }
            }
            // The padding insets the content by the border width so that the stroke does not cover
            // it.
            setPadding(w, w, w, w)
        } else {
            foreground = null
            setPadding(0, 0, 0, 0)
        }
    }
}
