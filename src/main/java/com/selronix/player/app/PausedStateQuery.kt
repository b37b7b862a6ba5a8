/*
 * Reads the scheduler's paused flag directly on the caller's thread.
 */
package com.selronix.player.app

internal class PausedStateQuery(private val activity: PlayerActivity) : Function0<Boolean> {
    override fun invoke(): Boolean = PlayerActivity.getScheduler(activity).isPaused
}
