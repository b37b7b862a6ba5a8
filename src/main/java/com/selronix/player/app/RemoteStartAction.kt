/*
 * Starts a remote session for the given URL on the UI thread after calling ensureReady. Its
 * Boolean result is ignored, so the start is attempted even when readiness is false.
 */
package com.selronix.player.app

import android.util.Log
import com.selronix.player.remote.RemoteManager
import com.selronix.player.remote.RemoteSession

internal class RemoteStartAction(private val activity: PlayerActivity) : Function1<String, Unit> {
    override fun invoke(url: String) {
        activity.runOnUiThread {
            try {
                RemoteManager.ensureReady(activity.applicationContext)
                RemoteSession.start(activity, url)
            } catch (e: Exception) {
                Log.e("PlayerActivity", "remote_start: ${e.message}", e)
            }
        }
    }
}
