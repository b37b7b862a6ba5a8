/*
 * Returns the activity's sessionState string, read fresh on each invocation.
 */
package com.selronix.player.app

// ── Lambda: session state provider ──────────────────────────────────────────

internal class HeartbeatHealthProvider(
    private val activity: PlayerActivity
) : () -> String {
    override fun invoke(): String = activity.sessionState
}
