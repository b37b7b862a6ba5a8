/*
 * Makes the same reload call as ReloadCurrentItemCoroutine, through the activity's scheduler.
 */
package com.selronix.player.app

internal class ReloadCurrentItemRetryCoroutine(private val activity: PlayerActivity) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = activity.scheduler.reloadCurrentItem()
}
