/*
 * Uses the same generation-guarded end, first-frame and error handling as the other video
 * listeners, and adds a size-change hook that reapplies fit scaling to both the view and the
 * player. Ended and error events remove the listener first, so it stops receiving events whether
 * or not its generation is still current.
 */
package com.selronix.player.playback

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import t5.Callback
import t5.MessageCallback

class ResizeVideoPlayerListener(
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

            /**
             * This runs on every reported size change without a generation check, so even a stale
             * listener that is still attached resets the view to RESIZE_MODE_FIT and logs the new
             * width by height.
             */
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // FORÇAR AJUSTE À TELA (Eliminar zoom)
                mediaRenderer.playerView.resizeMode =
                    androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                // The player's scaling mode is set as well as the view's resize mode.
                player.videoScalingMode =
                    C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                Log.d(
                    "MediaRenderer",
                    "Video size changed to ${videoSize.width}x${videoSize.height}. Re-applying FIT mode.",
                )
            }
}
