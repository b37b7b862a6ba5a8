/*
 * Mirrors download progress into the loading overlay's views, but only while that overlay is
 * visible. With active downloads it shows the item count and a percentage. Otherwise it hides both
 * of those views.
 */
package com.selronix.player.app

import android.view.View
import com.selronix.player.download.DownloadManager
import res.StringResources

// ── DownloadProgressCollector ───────────────────────────────────────────────

internal class DownloadProgressCollector(
    private val activity: PlayerActivity
) : suspend (DownloadManager.DownloadProgress) -> Unit {

    override suspend fun invoke(progress: DownloadManager.DownloadProgress) {
        val overlay = activity.loadingLayout
        // Returns early while the overlay is hidden, leaving every view unchanged.
        if (overlay.visibility != View.VISIBLE) return

        if (progress.activeDownloads > 0) {
            activity.loadingText.setText(StringResources.downloading)
            
            // Item position and total are derived: 3 completed and 2 pending shows item 4 of 5.
            val currentMedia = progress.totalCompleted + 1
            val totalMedia = progress.totalCompleted + progress.totalPending
            
            activity.loadingDetails.text = activity.getString(
                StringResources.downloadingDetails, 
                currentMedia, 
                totalMedia
            )
            activity.loadingDetails.visibility = View.VISIBLE

            // The average is scaled by 100 and truncated, so 0.456 shows 45.
            val percent = (progress.averageProgress * 100).toInt()
            activity.loadingPercent.text = activity.getString(StringResources.percentFormat, percent)
            activity.loadingPercent.visibility = View.VISIBLE
        } else {
            activity.loadingDetails.visibility = View.GONE
            activity.loadingPercent.visibility = View.GONE
        }
    }
}
