/*
 * Handles a design change for one media id by logging it, invalidating the sync manager's guard,
 * and then syncing the manifest. Errors are logged, not rethrown.
 */
package com.selronix.player.app

import kotlinx.coroutines.CoroutineScope

private class DesignUpdateHandler(
    private val mediaId: String,
    private val activity: PlayerActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            android.util.Log.d("PlayerActivity", "WS: Design updated for $mediaId")
            activity.syncManager.invalidateSyncGuard()
            activity.syncManager.syncManifest()
        } catch (e: Exception) {
            android.util.Log.e("PlayerActivity", "Error handling design update", e)
        }
    }
}
