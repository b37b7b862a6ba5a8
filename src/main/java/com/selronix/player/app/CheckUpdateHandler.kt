/*
 * Runs a manual update check: invoke logs the force flag, then calls the activity's update manager
 * inside a coroutine and logs any exception instead of passing it on.
 */
package com.selronix.player.app

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Execução de "Verificar update agora" (check_app_update).
 * Delega ao appUpdateManager da activity, em Dispatchers.IO.
 */
class CheckUpdateHandler(
    private val activity: PlayerActivity
) : ((Boolean) -> Unit) {

    override fun invoke(force: Boolean) {
        Log.i(
            "PlayerActivity",
            "check_app_update: verificacao manual de update agora (force=$force)"
        )
        // Launched on the IO dispatcher so that invoke returns at once; the work is cancelled when
        // the activity's lifecycle ends.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                activity.appUpdateManager.tryAutoUpdate(force)
            } catch (e: Exception) {
                Log.e("PlayerActivity", "runCheckOnce falhou: ${e.message}")
            }
        }
    }
}
