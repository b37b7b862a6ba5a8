/*
 * Returns the activity renderer's current position, passing a null position through unchanged.
 */
package com.selronix.player.app

internal class CurrentPositionProvider(private val activity: PlayerActivity) : () -> Long? {
    override fun invoke(): Long? = activity.renderer.currentPosition
}
