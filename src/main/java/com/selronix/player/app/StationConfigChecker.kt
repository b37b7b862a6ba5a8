/*
 * Reads the stored screen format from the activity's prefs and applies the matching rotation to
 * the activity's root container. Only the view change is switched to the main thread.
 */
package com.selronix.player.app

import android.util.Log
import com.selronix.player.util.ScreenRotationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Aplica a configuração guardada da estação: o formato da tela (H/VE/VD). */
class StationConfigChecker(private val activity: PlayerActivity) {

    suspend fun checkConfig() {
        val formato = activity.prefs.getFormato()
        Log.d("StationConfigChecker", "Aplicando formato: $formato")
        // The prefs read runs on the caller's dispatcher. Views may only be touched on the main
        // thread, so the rotation is applied inside Dispatchers.Main.
        withContext(Dispatchers.Main) {
            ScreenRotationManager(activity).applyRotation(activity.rootContainer, formato)
        }
    }
}
