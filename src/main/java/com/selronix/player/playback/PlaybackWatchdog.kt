package com.selronix.player.playback

import android.os.SystemClock
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import progress.PlaybackProgress

/**
 * Vigia o vídeo da tela principal: sem primeiro quadro dentro de [firstFrameTimeoutMs], ou
 * posição parada por mais de [freezeTimeoutMs] com o player querendo tocar, chama [onStall]
 * (que dispara a recuperação). Um relatório de [PlaybackProgress] (vídeo de área de layout
 * avançando) também conta como progresso.
 *
 * Só vigia enquanto [isPlaybackExpected] e há um vídeo atual ([videoUriProvider] não nulo).
 */
class PlaybackWatchdog(
    private val positionProvider: () -> Long?,
    private val videoUriProvider: () -> String?,
    private val firstFrameProvider: () -> Boolean,
    private val isPlaybackExpected: () -> Boolean,
    private val onStall: (String) -> Unit,
    private val firstFrameTimeoutMs: Long = 15_000L,
    private val freezeTimeoutMs: Long = 20_000L,
    private val checkIntervalMs: Long = 2_000L,
) {
    @Volatile
    private var player: ExoPlayer? = null
    private var job: Job? = null

    private var watchedUri: String? = null
    private var startedAt = 0L
    private var lastPosition: Long? = null
    private var lastProgressAt = 0L

    /** Passa a vigiar o player novo do renderer. */
    fun rebindPlayer(newPlayer: ExoPlayer) {
        player = newPlayer
        watchedUri = null
        Log.d(TAG, "Watchdog religado ao player novo")
    }

    /** Primeiro quadro já apareceu (ou o item atual não é vídeo). */
    fun hasRenderedFirstFrameNow(): Boolean = videoUriProvider() == null || firstFrameProvider()

    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.Main) {
            while (isActive) {
                delay(checkIntervalMs)
                try {
                    check(SystemClock.elapsedRealtime())
                } catch (e: Exception) {
                    Log.w(TAG, "check falhou: ${e.message}")
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        watchedUri = null
    }

    private fun check(now: Long) {
        val uri = if (isPlaybackExpected()) videoUriProvider() else null
        if (uri == null) {
            watchedUri = null
            return
        }
        if (uri != watchedUri) {
            watchedUri = uri
            startedAt = now
            lastPosition = null
            lastProgressAt = now
            return
        }
        if (!firstFrameProvider()) {
            if (now - startedAt > firstFrameTimeoutMs) {
                stall(now, "sem primeiro quadro há ${(now - startedAt) / 1000}s ($uri)")
            }
            return
        }
        val position = positionProvider()
        if (position != null && position != lastPosition) {
            lastPosition = position
            lastProgressAt = now
        }
        val reported = PlaybackProgress.lastReportElapsedMs
        if (reported > lastProgressAt) lastProgressAt = reported
        // Player pausado de propósito não é travamento.
        if (player?.playWhenReady == false) {
            lastProgressAt = now
            return
        }
        if (now - lastProgressAt > freezeTimeoutMs) {
            stall(now, "posição congelada em ${position}ms há ${(now - lastProgressAt) / 1000}s ($uri)")
        }
    }

    private fun stall(now: Long, reason: String) {
        Log.w(TAG, "🚨 Travamento: $reason")
        // Recomeça a contagem: a recuperação tem tempo para agir.
        startedAt = now
        lastProgressAt = now
        onStall(reason)
    }

    companion object {
        private const val TAG = "PlaybackWatchdog"
    }
}
