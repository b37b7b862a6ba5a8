/*
 * Resumes the scheduler on the UI thread; the call is posted, not awaited, and an exception is
 * logged rather than rethrown.
 */
package com.selronix.player.app

import android.util.Log

internal class PlaybackResumeAction(private val activity: PlayerActivity) : Function0<Unit> {
    override fun invoke() {
        activity.runOnUiThread {
            try {
                PlayerActivity.getScheduler(activity).resume()
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Erro ao retomar", e)
            }
        }
    }
}
