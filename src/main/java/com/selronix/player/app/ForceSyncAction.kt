/*
 * Forces a manifest sync from a coroutine in the activity's lifecycle scope, so it is cancelled
 * along with that lifecycle.
 */
package com.selronix.player.app

import androidx.lifecycle.lifecycleScope
import android.util.Log
import kotlinx.coroutines.launch

class ForceSyncAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            Log.d("PlayerActivity", "Force sync requested via WebSocket command")
            // Invalidating the guard before syncManifest is the same order used by the WebSocket
            // playlist and design paths.
            PlayerActivity.getSyncManager(activity).invalidateSyncGuard()
            PlayerActivity.getSyncManager(activity).syncManifest()
        }
    }
}
