/*
 * Returns the remote session status JSON with "canal" set to "principal", replacing any value
 * already under that key.
 */
package com.selronix.player.app

import com.selronix.player.remote.RemoteSession
import org.json.JSONObject

internal class SessionInfoAction(private val activity: PlayerActivity) : Function0<JSONObject> {
    override fun invoke(): JSONObject =
        RemoteSession.buildStatus(activity.applicationContext).put("canal", "principal")
}
