/*
 * Stops the remote session with a fixed reason, swallowing any exception; as an object it needs no
 * activity.
 */
package com.selronix.player.app

import com.selronix.player.remote.RemoteSession

object RemoteStopAction : Function0<Unit> {
    override fun invoke() {
        try {
            RemoteSession.stop("comando do painel")
        } catch (_: Exception) {}
    }
}
