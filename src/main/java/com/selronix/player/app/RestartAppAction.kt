package com.selronix.player.app

import android.util.Log
import com.selronix.player.monitoring.RemoteLogger

/**
 * Level 3 — Restart: logs that the recovery manager restarted the app.
 */
internal object RestartAppAction : () -> Unit {
    /**
     * Only logs, to logcat and the remote logger; this action performs no restart itself.
     */
    override fun invoke() {
        Log.w("PlayerActivity", "🔄 App restart initiated by recovery manager")
        RemoteLogger.log("warning", "recovery", "App REINICIADO pelo recovery (nível 3)")
    }
}
