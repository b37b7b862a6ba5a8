/*
 * Clears the renderer's web cache, then Coil's memory and disk image caches, on the activity's UI
 * thread.
 */
package com.selronix.player.app

internal class CacheClearAction(private val activity: PlayerActivity) : Function0<Unit> {
    override fun invoke() {
        activity.runOnUiThread {
            try {
                PlayerActivity.getMediaRenderer(activity).limparCacheWeb()
            } catch (_: Exception) {}
            // Kept in its own try so a failure in the renderer step does not skip the image
            // caches, and a loader without a cache is simply skipped.
            try {
                val context = activity.applicationContext
                coil.Coil.imageLoader(context).memoryCache?.clear()
                coil.Coil.imageLoader(context).diskCache?.clear()
            } catch (_: Exception) {}
        }
    }
}
