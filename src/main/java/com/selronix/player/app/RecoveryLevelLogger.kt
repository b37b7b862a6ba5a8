package com.selronix.player.app

import android.util.Log
import com.selronix.player.monitoring.RemoteLogger

// ── Lambda: playback recovery level logger ──────────────────────────────────

internal val RECOVERY_LEVEL_LOGGER: (Int) -> Unit = { level ->
    Log.i("PlayerActivity", "✅ Recovery successful at level $level")
    RemoteLogger.log("info", "recovery", "Recovery OK nível=$level")
}
