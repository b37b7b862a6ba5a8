/*
 * Brings the player back in step after the network returns, in a fixed order: retry failed
 * downloads, sync the manifest, reconnect the WebSocket if needed, send a heartbeat, then sync
 * views.
 */
package com.selronix.player.app

import android.util.Log

suspend fun restoreAfterNetwork(activity: PlayerActivity) {
    try {
        activity.downloadManager.retryNetworkFailedDownloads()
        activity.syncManager.syncManifest()
        // Reconnect WebSocket if initialized and disconnected
        if (runCatching { activity.wsManager }.isSuccess && !activity.wsManager.isConnected) {
            Log.d("PlayerActivity", "Reconnecting WebSocket after network restore...")
            activity.wsManager.connect()
        }
        // Send heartbeat immediately
        activity.heartbeatManager.sendHeartbeat()
        // Sync views
        activity.viewsSyncManager.syncViews()
    } catch (e: Exception) {
        // One try covers every step, so a failure skips all later steps and is only logged.
        Log.e("PlayerActivity", "Error restoring after network", e)
    }
}
