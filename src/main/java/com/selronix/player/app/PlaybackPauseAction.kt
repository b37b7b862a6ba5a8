/*
 * Pauses the scheduler on the UI thread; invoke returns at once, and an exception from pause is
 * only logged.
 */
package com.selronix.player.app

import android.util.Log

internal class PlaybackPauseAction(private val activity: PlayerActivity) : Function0<Unit> {
    override fun invoke() {
        activity.runOnUiThread {
            try {
                PlayerActivity.getScheduler(activity).pause()
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Erro ao pausar", e)
            }
        }
    }
}
