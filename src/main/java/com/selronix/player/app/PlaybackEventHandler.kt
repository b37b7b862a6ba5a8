/*
 * Collects AppState values from a flow and, for each one, updates the activity's display before
 * dispatching that state as an event.
 */
package com.selronix.player.app

import kotlinx.coroutines.flow.FlowCollector
import app.state.AppState

// ── PlaybackEventHandler ────────────────────────────────────────────────────

internal class PlaybackEventHandler(
    private val activity: PlayerActivity
) : FlowCollector<AppState> {

    override suspend fun emit(value: AppState) {
        activity.handleDisplayState(value)
        activity.dispatchEvent(value)
    }
}
