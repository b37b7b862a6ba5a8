/*
 * Lays out one AreaPlayerView per layout area, scaling each area's position from the layout's
 * configured resolution to the container size, and drives them from a 200 ms main-thread tick.
 * Each tick seeks every area's playlist to the seconds elapsed since start, and a finite layout
 * stops and calls the onEnded callback once that reaches its duration. Pausing shifts the recorded
 * start instant by the paused time, so the clock resumes where it left off. start calls stop
 * first, tryHotSwap needs an active layout, and stop releases the areas and resets every view
 * transform.
 */
package com.selronix.player.layout.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import progress.PlaybackProgress
import com.selronix.player.layout.models.Layout
import com.selronix.player.playback.ExoPlayerPool

class LayoutPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Filled in zIndex order by start and emptied only by stop, so it matches the child order and
     * is what tryHotSwap compares against.
     */
    private val areaViews = mutableListOf<AreaPlayerView>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A layout total of zero or less becomes 10 here, both in start and in tryHotSwap.
     */
    private var durationSeconds = 0L
    private var onEnded: (() -> Unit)? = null

    // Instante de início do layout (deslocado pelo tempo em pausa); pauseStartMs marca o início da pausa.
    private var pausedElapsedMs = 0L
    private var pauseStartMs = 0L
    private var paused = false
    private var active = false
    // Layout infinito nunca encerra pelo relógio do motor.
    var infinito = false

    private val tickRunnable = object : Runnable {
        override fun run() {
            if (!active || paused) return
            // Integer division truncates: with pausedElapsedMs at 5000 and now at 17400, elapsed
            // is 12 seconds.
            val currentElapsed = (SystemClock.elapsedRealtime() - pausedElapsedMs) / 1000L

            if (infinito || currentElapsed < durationSeconds) {
                // Sincronização em tempo real de todas as áreas deste layout
                areaViews.forEach { it.seekPlaylist(currentElapsed) }
                if (!infinito) {
                    // Consulta todas as áreas antes de reportar o progresso
                    var anyAdvancing = false
                    // Progress is reported only while at least one area reports its video as
                    // advancing, so stalled video does not count as progress.
                    areaViews.forEach { if (it.isVideoAdvancing) anyAdvancing = true }
                    if (anyAdvancing) {
                        PlaybackProgress.reportProgress()
                    }
                }
                // The runnable re-posts itself; returning early when inactive or paused ends the
                // chain until resumeAreas posts it again.
                handler.postDelayed(this, 200L)
            } else {
                Log.d("LayoutPlayerView", "⏱️ Layout ended after ${currentElapsed}s (duration: ${durationSeconds}s)")
                // stop runs before the callback and does not clear onEnded, so the listener can
                // start the next layout on a clean view.
                stop()
                onEnded?.invoke()
            }
        }
    }

    private fun parseResolution(resolution: String): Pair<Int, Int> {
        return try {
            // "1280x720" gives (1280, 720); a missing part or non-numeric text falls back to
            // 1920x1080.
            val parts = resolution.split("x")
            Pair(parts[0].toInt(), parts[1].toInt())
        } catch (e: Exception) {
            Pair(1920, 1080) // fallback
        }
    }

    fun start(layout: Layout, onEnded: () -> Unit) {
        stop()
        this.onEnded = onEnded
        val rawDuration = layout.syncRules.totalDuration
        durationSeconds = if (rawDuration <= 0L) 10L else rawDuration
        
        // Obtém a resolução real do container se estiver anexado ou usa o tamanho do display se não
        val containerWidth = if ((parent as? View)?.width ?: 0 > 0) (parent as View).width else resources.displayMetrics.widthPixels
        val containerHeight = if ((parent as? View)?.height ?: 0 > 0) (parent as View).height else resources.displayMetrics.heightPixels

        val (configW, configH) = parseResolution(layout.screenConfig.resolution)
        val formato = layout.screenConfig.formato
        val isRotated = layout.screenConfig.isRotatedLayout

        var targetWidth = containerWidth
        var targetHeight = containerHeight
        
        // Sem container medido, um layout rotacionado troca largura e altura.
        if (((parent as? View)?.width ?: 0) == 0 && isRotated) {
            targetWidth = containerHeight
            targetHeight = containerWidth
        }
        
        // Vertical-left formats turn video 270 degrees, vertical-right ones 90, and any other or
        // null format leaves it unrotated.
        val videoRotation = when(formato?.uppercase()) {
            "VE", "VERTICAL", "VERTICAL_LEFT", "V" -> 270f
            "VD", "VERTICAL_RIGHT" -> 90f
            else -> 0f
        }

        // Verifica quantas áreas simultâneas o dispositivo suporta
        val maxAreas = ExoPlayerPool.getMaxSimultaneousVideoAreas(context)
        // An area counts once if any of its contents is video; exceeding the decoder limit only
        // logs a warning and does not drop areas.
        val videoAreasCount = layout.areas.count { area -> area.contents.any { it.isVideo() } }
        if (videoAreasCount > maxAreas) {
            Log.w("LayoutPlayerView",
                "⚠️ Layout tem $videoAreasCount áreas com vídeo, mas o dispositivo suporta apenas $maxAreas decoders simultâneos. " +
                "Áreas excedentes podem ter falha de reprodução.")
        }

        Log.d("LayoutPlayerView", "▶️ Iniciando layout: ${layout.name} | Formato: $formato | Resolução: ${layout.screenConfig.resolution} | Duração: ${durationSeconds}s")
        Log.d("LayoutPlayerView", "📦 Container: ${targetWidth}x${targetHeight} | Video Rotation: $videoRotation")
        Log.d("LayoutPlayerView", "📊 Áreas total: ${layout.areas.size} | Áreas com vídeo: $videoAreasCount | Max decoders: $maxAreas")

        // Scales are independent per axis: a 1080x1920 container with a 1920x1080 config gives
        // scaleX 0.5625 and scaleY about 1.78, so aspect is not preserved.
        val scaleX = targetWidth.toFloat() / configW.toFloat()
        val scaleY = targetHeight.toFloat() / configH.toFloat()
        
        Log.d("LayoutPlayerView", "📊 Escala Final -> X: $scaleX | Y: $scaleY")

        // FrameLayout draws children in add order, so sorting by zIndex puts higher-zIndex areas
        // on top.
        layout.areas.sortedBy { it.zIndex }.forEach { area ->
            val areaView = AreaPlayerView(context).apply {
                this.area = area
                this.videoRotation = videoRotation
            }
            // Scaled values are truncated: width 961 at scale 0.5 becomes 480.
            val w = (area.position.width * scaleX).toInt()
            val h = (area.position.height * scaleY).toInt()
            val x = (area.position.x * scaleX).toInt()
            val y = (area.position.y * scaleY).toInt()
            
            val params = FrameLayout.LayoutParams(w, h)
            params.leftMargin = x
            params.topMargin = y
            
            addView(areaView, params)
            areaViews.add(areaView)
        }

        active = true
        paused = false
        // Setting the start instant to now makes the first tick see elapsed 0.
        pausedElapsedMs = SystemClock.elapsedRealtime()
        
        // The first tick runs immediately in the caller's thread; later ticks run through the
        // main-looper handler.
        tickRunnable.run()
    }

    fun pauseAreas() {
        if (active && !paused) {
            paused = true
            pauseStartMs = SystemClock.elapsedRealtime()
            handler.removeCallbacks(tickRunnable)
        }
        // Areas are paused even if the layout is not active, and a failure in one area does not
        // stop the others.
        areaViews.forEach { try { it.pauseArea() } catch (_: Exception) {} }
    }

    fun resumeAreas() {
        areaViews.forEach { try { it.resume() } catch (_: Exception) {} }
        if (active && paused) {
            paused = false
            // A 3000 ms pause moves the start instant 3000 ms later, so elapsed time continues
            // from its pre-pause value.
            pausedElapsedMs += (SystemClock.elapsedRealtime() - pauseStartMs)
            // Removing before posting keeps a single tick chain even if a tick was still queued.
            handler.removeCallbacks(tickRunnable)
            handler.post(tickRunnable)
        }
    }

    fun stop() {
        // Nothing to clean up: no areas, no children and no rotation, so repeated stop calls are
        // cheap.
        if (!active && areaViews.isEmpty() && childCount == 0 && rotation == 0f) return
        active = false
        paused = false
        handler.removeCallbacks(tickRunnable)
        if (areaViews.isNotEmpty()) {
            // A failing area release is logged and the loop continues with the remaining areas.
            areaViews.forEach { try { it.release() } catch (e: Exception) { Log.e("LayoutPlayerView", "Erro ao liberar área: ${e.message}") } }
            areaViews.clear()
        }
        if (childCount > 0) {
            removeAllViews()
        }

        // Limpeza conservadora: garante que o layout voltou ao estado padrão (sem sobras visuais).
        rotation = 0f
        translationX = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
        pivotX = 0f
        pivotY = 0f
        // Width and height are forced back to MATCH_PARENT, creating new params when the current
        // ones are not FrameLayout params.
        val p = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        p.width = FrameLayout.LayoutParams.MATCH_PARENT
        p.height = FrameLayout.LayoutParams.MATCH_PARENT
        layoutParams = p
        requestLayout()
    }

    // Aplica um Layout NOVO nas áreas já criadas. Só é possível quando
    // a geometria não mudou (mesmo area_id e mesma posição/tamanho).
    // Retorna true se aplicou; false => caller deve refazer start().
    fun tryHotSwap(layout: Layout): Boolean {
        if (!active || areaViews.isEmpty()) return false
        val newAreas = layout.areas
        if (newAreas.size != areaViews.size) return false
        // Keys take the form "area_" plus the areaId and must equal each view's areaKey; with
        // duplicate areaIds the last area wins.
        val byKey = newAreas.associateBy { "area_${it.areaId}" }
        for (view in areaViews) {
            val na = byKey[view.areaKey] ?: return false
            val op = view.area?.position
            val np = na.position
            // Geometria divergente => areas precisam ser recriadas no start().
            if (op == null || op.x != np.x || op.y != np.y || op.width != np.width || op.height != np.height) return false
        }
        // Contents are updated only after every view has passed the key and geometry checks, so a
        // rejected swap changes nothing.
        areaViews.forEach { view -> byKey[view.areaKey]?.let { view.onAreaUpdated(it) } }
        var latestDuration = layout.syncRules.totalDuration
        if (latestDuration <= 0L) latestDuration = 10L
        // Only the duration changes; the start instant is kept, so the cycle continues from the
        // current elapsed time.
        durationSeconds = latestDuration
        Log.i("LayoutPlayerView", "🔀 Hot-swap aplicado: conteúdos atualizados em tempo real (ciclo ${latestDuration}s)")
        return true
    }

    fun setMediaAudio(mediaId: String, enabled: Boolean): Boolean {
        var matched = false
        areaViews.forEach { view ->
            if (view.currentVideoMediaId == mediaId && view.setAudioEnabled(enabled)) {
                matched = true
                Log.i("LayoutPlayerView", "🔊 Layout area audio updated for media $mediaId: ${if (enabled) "ON" else "OFF"}")
            }
        }
        return matched
    }
}
