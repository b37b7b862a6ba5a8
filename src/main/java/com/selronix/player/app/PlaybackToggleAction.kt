/*
 * Calls the scheduler's togglePause on the UI thread; invoke does not wait for it, and any
 * exception is only logged.
 */
package com.selronix.player.app

import android.util.Log

internal class PlaybackToggleAction(private val activity: PlayerActivity) : Function0<Unit> {
    override fun invoke() {
        activity.runOnUiThread {
            try {
                PlayerActivity.getScheduler(activity).togglePause()
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Erro ao alternar pause", e)
            }
        }
    }
}
