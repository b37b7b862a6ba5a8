/*
 * Returns RemoteManager.ensureReady's Boolean for the application context, evaluated on the
 * caller's thread.
 */
package com.selronix.player.app

import com.selronix.player.remote.RemoteManager

internal class RemoteReadyCheck(private val activity: PlayerActivity) : Function0<Boolean> {
    override fun invoke(): Boolean = RemoteManager.ensureReady(activity.applicationContext)
}
