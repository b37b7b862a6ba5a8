/*
 * Delegates to the activity scheduler's reloadCurrentItem and returns its Boolean result.
 */
package com.selronix.player.app

internal class ReloadCurrentItemCoroutine(private val activity: PlayerActivity) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = activity.scheduler.reloadCurrentItem()
}
