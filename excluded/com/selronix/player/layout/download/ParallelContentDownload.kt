/*
 * Collects the remote video and image URLs from the layout's areas and downloads them in parallel
 * through the downloader's file cache. It then points each downloaded content's url at its local
 * path. Parallel jobs report into a shared success counter and failure list. A size-dependent
 * tolerance decides the result: the layout serialized as {"layouts": [layout]} JSON, or null. A
 * layout with nothing to download returns the fallback unchanged.
 */
package com.selronix.player.layout.download

import android.util.Log
import com.selronix.player.layout.models.Layout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

class ParallelContentDownload(
    private val layoutId: String,
    private val layout: Layout,
    private val fallback: String,
    private val downloader: LayoutContentDownloader,
) {

	suspend fun run(): String? {
		val source = layout
		val downloadTasks = mutableListOf<LayoutContentDownloader.DownloadTask>()
		Log.d("LayoutDownloader", "🎨 Processing layout contents for ${layoutId}")
		
		// Extract all media URLs from areas
		source.areas.forEach { area ->
			area.contents.forEachIndexed { index, content ->
				val contentUrl = content.url
				if (!contentUrl.isNullOrEmpty()) {
					// Add video or image URL
					if ((content.isVideo() || content.isImage()) && !contentUrl.startsWith("file://")) {
						downloadTasks.add(
							LayoutContentDownloader.DownloadTask(
								content,
								layoutId,
								"content_${area.areaId}_$index"
							)
						)
					}
				}
				if (content.isFabric()) {
					content.objects
				}
			}
		}
		
		if (downloadTasks.isEmpty()) {
			Log.d("LayoutDownloader", "📝 No external content to download for ${layoutId}")
			// Nothing changes in the layout, so the given fallback is returned instead of
			// reserializing it.
			return fallback
		}
		
		Log.d("LayoutDownloader", "📥 Downloading ${downloadTasks.size} content items for ${layoutId}")
		
		// Track success/failure
		var successCount = 0
		val totalCount = downloadTasks.size
		val failedDownloads = mutableListOf<LayoutContentDownloader.DownloadTask>()
		
		try {
			// supervisorScope returns only after every async child finishes, so the counts are
			// final once it exits. Each child catches its own exceptions, so one failed download
			// does not cancel the others.
			supervisorScope {
				val jobs = downloadTasks.map { downloadTask ->
					async(Dispatchers.IO) {
						try {
							val localPath = downloader.fileCacheManager.downloadAndCache(
								downloadTask.content.getValidUrl(),
								com.selronix.player.data.FileType.VIDEO,
								downloadTask.id
							)
							if (localPath != null) {
								downloader.scaledContentCache.saveImagePath(
									downloadTask.content,
									downloadTask.layoutId,
									localPath
								)
								downloader.scaledContentCache.saveImagePath(
									downloadTask.content,
									downloader.context,
									localPath
								)
								// Mutating the content makes the JSON built from source at the end
								// reference the local file instead of the remote URL.
								downloadTask.content.url = localPath
								// The failure list's monitor guards both successCount and
								// failedDownloads, because the jobs update them concurrently on IO
								// threads.
								synchronized(failedDownloads) { successCount++ }
							} else {
								synchronized(failedDownloads) { failedDownloads.add(downloadTask) }
							}
						} catch (e: Exception) {
							synchronized(failedDownloads) { failedDownloads.add(downloadTask) }
						}
					}
				}
				jobs
			}
		} catch (e: Exception) {
			Log.e("LayoutDownloader", "Error in parallel download: ${e.message}")
		}
		
		// Calculate success rate
		val successRate = if (totalCount > 0) successCount.toFloat() / totalCount else 1f
		
		// Minimum success rate depending on the layout size
		val tolerance = when {
			// With 3 items and 0 successes, the tolerance is 1.0 and the rate is 0, giving null;
			// with 1 success, the tolerance is 0 and the layout passes. With 20 items, 4 successes
			// give a rate of 0.2 and pass, while 2 give 0.1 and fail.
			totalCount <= 5 -> if (successCount >= 1) 0f else 1.0f  // Small layouts: AT LEAST 1 must succeed
			totalCount <= 15 -> 0.2f // Medium layouts: at least 20% must succeed
			else -> 0.15f           // Large layouts: at least 15% must succeed
		}
		
		val successPercent = (successRate * 100).toInt()
		Log.d("LayoutDownloader", "📊 Layout $layoutId: $successCount/$totalCount successful (${successPercent}%)")
		
		return if (successRate >= tolerance) {
			if (failedDownloads.isNotEmpty()) {
				Log.w("LayoutDownloader", "⚠️ Layout $layoutId partially downloaded. Failed: ${failedDownloads.size}")
			}
			
			// A partial success still returns the layout, and failed contents keep their original
			// remote url.
			downloader.gson.toJson(mapOf("layouts" to listOf(source)))
		} else {
			Log.e("LayoutDownloader", "❌ Layout download failed for $layoutId. Rate: ${successPercent}% < ${(tolerance * 100).toInt()}%")
			// Log which URLs failed
			if (failedDownloads.isNotEmpty()) {
				val failedUrls = failedDownloads.take(5)
				Log.e("LayoutDownloader", "   Failed URLs: ${failedUrls.joinToString()}")
			}
			null
		}
	}
}
