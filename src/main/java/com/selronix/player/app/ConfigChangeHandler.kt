/*
 * Runs the activity's station config check in a coroutine. Any Exception is logged and swallowed,
 * so it never reaches the caller.
 */
package com.selronix.player.app

import kotlinx.coroutines.CoroutineScope

internal class ConfigChangeHandler(
    private val activity: PlayerActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            activity.stationConfigChecker.checkConfig()
        } catch (e: Exception) {
            android.util.Log.e("PlayerActivity", "Error handling config change", e)
        }
    }
}
