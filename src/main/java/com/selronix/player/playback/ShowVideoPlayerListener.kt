/*
 * Relays one generation's playback events from an ExoPlayer: the first frame triggers
 * marcarPrimeiroQuadro and overlay hiding, the end triggers onCompletion, and an error passes its
 * message to onError. Each callback runs only while gen still equals renderGeneration, and the end
 * and error handlers always remove the listener, so an outdated listener stays silent and
 * unregisters itself on either event.
 */
package com.selronix.player.playback

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import t5.Callback
import t5.MessageCallback

class ShowVideoPlayerListener(
    private val player: ExoPlayer,
    private val mediaRenderer: MediaRenderer,
    private val gen: Long,
    private val onCompletion: Callback,
    private val onError: MessageCallback,
) : Player.Listener {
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
