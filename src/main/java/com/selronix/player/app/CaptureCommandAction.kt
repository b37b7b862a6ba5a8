/*
 * Passes a capture command id and its optional JSON params to PlayerActivity.captureScreen on the
 * UI thread.
 */
package com.selronix.player.app

import android.util.Log
import org.json.JSONObject

internal class CaptureCommandAction(private val activity: PlayerActivity) : Function2<String, JSONObject?, Unit> {
    override fun invoke(commandId: String, params: JSONObject?) {
        activity.runOnUiThread {
            try {
                PlayerActivity.captureScreen(activity, commandId, params)
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Erro capturando tela: ${e.message}", e)
            }
        }
    }
}
