/*
 * Reapplies the renderer's WebView layer on the UI thread and silently drops any exception from
 * the renderer.
 */
package com.selronix.player.app

internal class WebViewLayerAction(private val activity: PlayerActivity) : Function1<Boolean, Unit> {
    override fun invoke(web: Boolean) {
        activity.runOnUiThread {
            try {
                PlayerActivity.getMediaRenderer(activity).applyWebViewLayer()
            } catch (_: Exception) {}
        }
    }
}
