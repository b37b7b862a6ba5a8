/*
 * Logs critical memory, converting the free fraction to a truncated percent.
 */
package com.selronix.player.app

internal val MEMORY_CRITICAL_LOGGER: (Float) -> Unit = { pct ->
    android.util.Log.w("PlayerActivity", "🚨 Memory critical: ${(pct * 100).toInt()}% free")
}
