/*
 * Listens to an ExoPlayer for one render generation and passes first-frame, completion and error
 * events to the renderer and callbacks only while that generation is current. The end and error
 * handlers remove the listener before the generation check, so an outdated listener still
 * unregisters itself even though its callbacks are suppressed.
 */
package com.selronix.player.playback

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import t5.Callback
import t5.MessageCallback

class PreloadVideoPlayerListener(
    private val player: ExoPlayer,
    private val mediaRenderer: MediaRenderer,
    private val gen: Long,
    private val onCompletion: Callback,
    private val onError: MessageCallback,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Playback can start before onRenderedFirstFrame arrives, so when
                // preloadPrimeiroQuadro is set the same first-frame steps also run here, plus
                // onVideoPreparadoVisivel if it is non-null.
                if (isPlaying && mediaRenderer.preloadPrimeiroQuadro && gen == mediaRenderer.renderGeneration) {
                    mediaRenderer.marcarPrimeiroQuadro()
                    mediaRenderer.hideOverlaysAfterVideoFirstFrame()
                    mediaRenderer.onVideoPreparadoVisivel?.invoke()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    player.removeListener(this)
                    if (gen == mediaRenderer.renderGeneration) {
                        onCompletion.invoke()
                    }
                }
            }

            override fun onRenderedFirstFrame() {
                if (gen == mediaRenderer.renderGeneration) {
                    mediaRenderer.marcarPrimeiroQuadro()
                    mediaRenderer.hideOverlaysAfterVideoFirstFrame()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                player.removeListener(this)
                if (gen == mediaRenderer.renderGeneration) {
                    onError.invoke("ExoPlayer error: ${error.message}")
                }
            }
}
