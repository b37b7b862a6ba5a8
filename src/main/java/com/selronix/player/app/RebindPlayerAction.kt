package com.selronix.player.app

/**
 * Rebinds the playback watchdog to the renderer's current player, if there is one.
 */
internal class RebindPlayerAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        // With no current player this does nothing, and the watchdog keeps its existing binding.
        activity.renderer.player?.let { newPlayer ->
            activity.playbackWatchdog.rebindPlayer(newPlayer)
        }
    }
}
