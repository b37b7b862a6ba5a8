/*
 * Downloads every media file referenced by a layout's areas into an app folder and points each
 * item's URL at the local copy. downloadContent switches to the IO dispatcher and calls
 * parallelContentDownload, which compares the given version with the one kept in PreferenceStore
 * and returns early when they match. Otherwise it builds one DownloadTask per item, runs
 * downloadFile on them three at a time, and saves the version only if none failed. downloadFile
 * names each file from the layout id, area suffix and an MD5 of the URL, and writes through a .tmp
 * file that cleanTempFiles later removes if it is stale.
 */
package com.selronix.player.layout.download

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selronix.player.BuildConfig
import com.selronix.player.layout.models.Area
import com.selronix.player.layout.models.AreaContent
import com.selronix.player.layout.models.Layout
import com.selronix.player.util.SslHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import storage.PreferenceStore
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Layout Content Downloader with Version Tracking
 *
 * This class handles downloading all media files from layout areas
 * - Downloads all files in parallel (up to 3 concurrent)
 * - Updates URLs to point to local files
 * - Tracks versions to detect changes
 */
class LayoutContentDownloader(private val context: Context) {

    private val client = createHttpClient()
    private val gson = Gson()
    private val store = PreferenceStore(context)

    /**
     * Created in the constructor with mkdirs when missing. Every downloaded, temp and cleaned-up
     * file lives directly in this one folder.
     */
    private val layoutDir = File(context.getExternalFilesDir(null), "PlayTV_Layouts").apply {
        if (!exists()) mkdirs()
    }

    /**
     * This must stay below the layoutDir declaration: Kotlin runs property initializers and init
     * blocks in source order, so layoutDir would not yet be set if this block ran first.
     */
    init {
        cleanTempFiles()
    }

    /**
     * Parallel download of all content files
     */
    private suspend fun parallelContentDownload(timestamp: String, layout: Layout, layoutName: String, downloader: LayoutContentDownloader): Any {
        // Check version first
        val hasChanged = hasLayoutChanged(layoutName, timestamp)

        // When the versions match, nothing is downloaded and no URL is rewritten. The caller's
        // layout keeps its remote URLs, and the string result tells it this case happened.
        if (!hasChanged) {
            if (BuildConfig.DEBUG) Log.d("LayoutDownloader", "\uD83D\uDCE6 Layout '$layoutName' is up to date, skipping download")
            return "Layout is up to date"
        }

        if (BuildConfig.DEBUG) Log.d("LayoutDownloader", "üì• Starting parallel download for layout: $layoutName")
        if (BuildConfig.DEBUG) Log.d("LayoutDownloader", "üÜï Layout has been updated, downloading fresh content...")

        // Collect files to download
        val filesToDownload = mutableListOf<DownloadTask>()

        // Each item gets a suffix built from its area name and either its index or "logo".
        // TextVideoArea puts "media_" before its video indices so they cannot clash with its text
        // indices. For example, "main_0" would otherwise name both the first text and the first
        // video.
        layout.areas.forEach { (areaName, area) ->

            when (area) {
                is Area.TextArea -> area.content.forEachIndexed { i, text -> filesToDownload.add(DownloadTask(content = text, mediaId = layoutName, suffix = "${areaName}_$i")) }
                is Area.ImageArea -> {
                    area.media.forEachIndexed { i, image -> filesToDownload.add(DownloadTask(content = image, mediaId = layoutName, suffix = "${areaName}_$i")) }
                    area.logo?.let { logo -> filesToDownload.add(DownloadTask(content = logo, mediaId = layoutName, suffix = "${areaName}_logo")) }
                }
                is Area.VideoArea -> {
                    area.media.forEachIndexed { i, video -> filesToDownload.add(DownloadTask(content = video, mediaId = layoutName, suffix = "${areaName}_$i")) }
                    area.logo?.let { logo -> filesToDownload.add(DownloadTask(content = logo, mediaId = layoutName, suffix = "${areaName}_logo")) }
                }
                is Area.ImageSlideArea -> area.slide.forEachIndexed { i, slide -> filesToDownload.add(DownloadTask(content = slide, mediaId = layoutName, suffix = "${areaName}_$i")) }
                is Area.TextVideoArea -> {
                    area.content.forEachIndexed { i, text -> filesToDownload.add(DownloadTask(content = text, mediaId = layoutName, suffix = "${areaName}_$i")) }
                    area.media.forEachIndexed { i, video -> filesToDownload.add(DownloadTask(content = video, mediaId = layoutName, suffix = "${areaName}_media_$i")) }
                    area.logo?.let { logo -> filesToDownload.add(DownloadTask(content = logo, mediaId = layoutName, suffix = "${areaName}_logo")) }
                }
                is Area.TickerArea -> area.content.forEachIndexed { i, text -> filesToDownload.add(DownloadTask(content = text, mediaId = layoutName, suffix = "${areaName}_$i")) }
            }
        }

        // These are changed only after awaitAll, on the coroutineScope's own coroutine. The async
        // blocks never touch them, so no locking is needed.
        var downloadedCount = 0
        val failedDownloads = mutableListOf<String>()

        // Download in batches of 3
        coroutineScope {
            // Batches run one after another, and each waits for its slowest file. Ten files make
            // batches of 3, 3, 3 and 1, with at most three requests in flight.
            filesToDownload.chunked(3).forEach { batch ->
                // Create async tasks for each download
                val deferredResults = batch.map { task ->
                    async {
                        // An exception is caught here and turned into a false result. Otherwise it
                        // would fail the async and cancel the whole coroutineScope, including the
                        // other files in the batch.
                        try {
                            val success = downloader.downloadFile(task)
                            task to success
                        } catch (e: Exception) {
                            Log.e("LayoutDownloader", "Error downloading ${task.content.url}: ${e.message}")
                            task to false
                        }
                    }
                }

                // Wait for batch completion
                val results = deferredResults.awaitAll()

                // Process results
                results.forEach { (task, success) ->
                    if (success) {
                        downloadedCount++
                    } else {
                        // downloadFile returns false for a null URL, so an item without a URL
                        // counts as a failure. It is logged as "unknown" and keeps the version
                        // from being saved.
                        failedDownloads.add(task.content.url ?: "unknown")
                    }
                }
            }
        }

        if (failedDownloads.isNotEmpty()) {
            Log.w("LayoutDownloader", "‚ö†Ô∏è ${failedDownloads.size} downloads failed:\n${failedDownloads.joinToString("\n")}")
        } else
            Log.e("LayoutDownloader", "‚ùå All downloads completed successfully for layout: $layoutName")

        // Mark as downloaded with new version only when every file arrived, so a later sync
        // retries the failed ones
        if (failedDownloads.isEmpty()) markLayoutUpdated(layoutName, timestamp)
        // The result is either the up-to-date message or the success count as text. Items that
        // already existed locally are included in the count.
        return "$downloadedCount"
    }

    /**
     * A file to download for one area of a layout
     */
    data class DownloadTask(val content: AreaContent, val mediaId: String, val suffix: String)

    /**
     * Download a single file
     */
    private suspend fun downloadFile(task: DownloadTask): Boolean {
        val content = task.content
        val url = content.url ?: return false

        val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "dat").take(4)
        val urlHash = md5Hash(url)
        /**
         * For example, "lobby_main_0_<32 hex chars>.mp4". The same URL always maps to the same
         * name, so a file already on disk is reused without a request.
         */
        val filename = "${task.mediaId}_${task.suffix}_$urlHash.$extension"
        val file = File(layoutDir, filename)

        // If file exists and is not empty, update URL and return
        if (file.exists() && file.length() > 0) {
            // A zero-length file is treated as missing and downloaded again. Because data is
            // written to a .tmp file first, a file with the final name is always one whose copy
            // has finished.
            content.url = "file://${file.absolutePath}"
            return true
        }

        // Delete old versions of the same file
        deleteOldDownloads(task.mediaId, task.suffix, filename)

        try {
            val request = Request.Builder().url(url).build()

            // use closes the response on every path, including the early false returns for an
            // unsuccessful status or a missing body.
            return client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false

                val body = response.body ?: return false
                val tempFile = File(layoutDir, "$filename.tmp")

                // If copying throws, the .tmp file stays behind. The outer catch returns false,
                // and cleanTempFiles removes the file once it is older than an hour.
                FileOutputStream(tempFile).use { output ->
                    body.byteStream().use { input ->
                        input.copyTo(output)
                    }
                }

                // Try atomic rename, fallback to regular move
                if (tempFile.renameTo(file)) {
                    content.url = "file://${file.absolutePath}"
                    true
                } else {
                    // This path is reached when renameTo fails. It copies over any existing file
                    // and then removes the temp file. If the copy fails, the temp file is still
                    // deleted and the item counts as failed.
                    try {
                        tempFile.copyTo(file, overwrite = true)
                        tempFile.delete()
                        content.url = "file://${file.absolutePath}"
                        true
                    } catch (e: Exception) {
                        tempFile.delete()
                        false
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LayoutDownloader", "Failed to download $url", e)
            return false
        }
    }

    /**
     * Clean temporary files older than 1 hour
     */
    private fun cleanTempFiles() {
        try {
            var cleaned = 0
            // Only names ending in ".tmp" are checked. 3600000 ms is one hour, so a download still
            // being written by this process is not removed.
            layoutDir.listFiles()?.filter { it.name.endsWith(".tmp") }?.forEach { file ->
                if (System.currentTimeMillis() - file.lastModified() > 3600000 && file.delete()) cleaned++
            }
            if (cleaned > 0) Log.d("LayoutDownloader", "\uD83E\uDDF9 Cleaned $cleaned old temp files")
        } catch (e: Exception) {
            Log.e("LayoutDownloader", "Error cleaning temp files", e)
        }
    }

    /**
     * Delete old versions of a file (helps with space)
     */
    private fun deleteOldDownloads(mediaId: String, suffix: String, currentFilename: String) {
        try {
            val prefix = "${mediaId}_${suffix}_"
            // The prefix ends with "_" so that, for example, suffix "main_1" does not match
            // "main_10" files.
            layoutDir.listFiles { _, name -> name.startsWith(prefix) && name != currentFilename }
                ?.forEach { file -> file.delete() }
        } catch (e: Exception) {
            Log.w("LayoutDownloader", "Cleanup failed: ${e.message}")
        }
    }

    /**
     * Download all contents of a layout
     */
    suspend fun downloadContent(layout: Layout, layoutId: String, version: String  ):Any = withContext(Dispatchers.IO) {
        // Passes this instance as the downloader. The async blocks started inside inherit
        // Dispatchers.IO, so the blocking OkHttp execute calls run off the main thread.
        parallelContentDownload(
            timestamp = version,
            layout = layout,
            layoutName = layoutId,
            downloader = this@LayoutContentDownloader
        )
    }

    /**
     * Create HTTP client that checks certificates and host names as the app's other clients do
     */
    private fun createHttpClient(): OkHttpClient {
        // Uses the socket factory, trust manager and hostname verifier from SslHelper. If getting
        // them throws, it builds a client with OkHttp's default TLS settings and the same
        // timeouts: 60 s to connect and 90 s per read.
        return try {
            OkHttpClient.Builder()
                .sslSocketFactory(SslHelper.sslSocketFactory, SslHelper.trustManager)
                .hostnameVerifier(SslHelper.hostnameVerifier)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        } catch (e: Exception) {
            Log.e("LayoutDownloader", "Error creating client", e)
            OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }

    /**
     * Create MD5 hash of a string
     */
    private fun md5Hash(input: String): String =
        try {
            // The 16 digest bytes become 32 lowercase hex characters. The fallback is the decimal
            // String.hashCode, which can be negative, such as "-12345". This changes the file
            // name, so such files are not found from earlier runs.
            MessageDigest.getInstance("MD5").digest(input.toByteArray()).joinToString("") {
                "%02x".format(it)
            }
        } catch (e: Exception) {
            input.hashCode().toString() // Fallback
        }

    /**
     * Compare the stored layout timestamp with the current one
     */
    private suspend fun hasLayoutChanged(layoutId: String, currentTimestamp: String): Boolean {
        // The key is "layout_updated_" plus the layout id. A layout never marked is compared
        // against the default given here, so any version different from that default counts as
        // changed.
        val storedTimestamp = store.getString("layout_updated_$layoutId", "")
        return currentTimestamp != storedTimestamp
    }

    /**
     * Store layout timestamp
     */
    private suspend fun markLayoutUpdated(layoutId: String, timestamp: String?) {
        // A null timestamp leaves the stored version unchanged, so the next sync downloads the
        // layout again.
        if (timestamp != null) {
            store.saveString("layout_updated_$layoutId", timestamp)
        }
    }
}
