package com.selronix.player.app

import android.util.Log
import com.selronix.player.monitoring.RemoteLogger

/**
 * Reinício do próprio app (restart_app).
 * Usa o PlayerRecoveryManager quando disponível; senão faz recreate()
 * in-process como fallback.
 */
class RestartAppCommand(
    private val activity: PlayerActivity
) : (() -> Unit) {

    override fun invoke() {
        Log.i("PlayerActivity", "restart_app: reinício solicitado via comando")
        // Posted on the root view, so the restart runs on the UI thread 800 ms later and invoke
        // returns at once.
        // Delay curto antes de reiniciar.
        activity.rootContainer.postDelayed({
            try {
                // runCatching: falha se o lateinit ainda não foi inicializado
                if (activity.hasNetwork() && runCatching { activity.playerRecoveryManager }.isSuccess) {
                    activity.playerRecoveryManager.forceRestart("comando restart_app")
                } else {
                    // Fallback: recreate in-process.
                    RemoteLogger.log("warning", "recovery", "restart_app IN-PROCESS (recreate): relaunch pós-kill não garantido neste aparelho")
                    // Taken when offline or when playerRecoveryManager is not yet set.
                    activity.recreate()
                }
            } catch (e: Exception) {
                // Errors from either path are only logged.
                Log.e("PlayerActivity", "Falha no restart_app: ${e.message}")
            }
        }, 800)
    }
}
