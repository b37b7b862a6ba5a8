/*
 * Returns the renderer's current video URI as text, or null if there is none.
 */
package com.selronix.player.app

internal class CurrentVideoUriProvider(private val activity: PlayerActivity) : () -> String? {
    override fun invoke(): String? = activity.renderer.currentVideoUri?.toString()
}
