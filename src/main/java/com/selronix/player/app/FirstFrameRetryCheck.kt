/*
 * Makes the same first-frame query as FirstFrameCheck, against the activity's playback watchdog.
 */
package com.selronix.player.app

internal class FirstFrameRetryCheck(private val activity: PlayerActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.playbackWatchdog.hasRenderedFirstFrameNow()
}
