/*
 * When run, fires the completion callback only if the renderer's generation still equals the
 * captured one, dropping stale runs.
 */
package com.selronix.player.playback

import t5.Callback

internal class ImageCompletionRunnable(
    private val mediaRenderer: MediaRenderer,
    private val gen: Long,
    private val onCompletion: Callback,
) : Runnable {
    override fun run() {
        if (gen == mediaRenderer.renderGeneration) {
            onCompletion.invoke()
        }
    }
}
