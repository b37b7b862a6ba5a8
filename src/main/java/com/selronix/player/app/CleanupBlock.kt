/*
 * Stops the activity's scheduler and moves the shared state machine to Syncing, in that order.
 */
package com.selronix.player.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import app.state.AppState
import app.state.StateMachine

// ── CleanupBlock ────────────────────────────────────────────────────────────

internal class CleanupBlock(
    private val activity: PlayerActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        activity.scheduler.stop()
        StateMachine.transitionTo(AppState.Syncing)
        // Suspends for 200 ms after the transition; the scope argument is unused.
        delay(200)
    }
}
