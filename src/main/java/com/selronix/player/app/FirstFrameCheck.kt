/*
 * Asks the activity's playback watchdog whether a first frame has rendered.
 */
package com.selronix.player.app

internal class FirstFrameCheck(private val activity: PlayerActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.playbackWatchdog.hasRenderedFirstFrameNow()
}
