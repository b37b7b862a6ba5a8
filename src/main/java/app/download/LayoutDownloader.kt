package app.download

import android.content.Context
import android.util.Log
import app.autostart.MediaStorage
import app.autostart.PreferencesManager
import com.google.gson.Gson
import com.selronix.player.layout.models.AreaContent
import com.selronix.player.layout.models.Layout
import com.selronix.player.util.SslHelper
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class LayoutDownloader(private val context: Context) {

    /**
     * The 90-second read timeout is set on the builder that SslHelper returns, so it replaces any
     * read timeout already set there.
     */
    private val client: OkHttpClient = SslHelper.createDownloadClientBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
        
    private val gson = Gson()
    private val prefs = PreferencesManager(context)
    
    /**
     * Each file gets three attempts, and the pause grows linearly with retryDelayMs: 2 s after the
     * first failure, 4 s after the second, none after the last.
     */
    private val maxRetries = 3
    private val retryDelayMs = 2000L
    /**
     * Cleanup jobs run in this scope, not the caller's, so they outlive downloadLayout. The
     * SupervisorJob keeps one failed job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cleanupDelayMs = 600_000L

    /**
     * When this is null, waitForNetwork treats the network as always available.
     */
    private var networkCheck: (() -> Boolean)? = null

    /**
     * Pairs the content to mutate with the two parts of its file name. The suffix names the slot,
     * such as content_<areaId>_<index> or audio_<mediaId>.
     */
    private data class DownloadTask(
        val content: AreaContent,
        val mediaId: String,
        val suffix: String
    )
    
    /**
     * Resolved from MediaStorage on every access rather than stored.
     */
    private val cacheDir: File
        get() = MediaStorage.getLayoutsDir(context)
    
    /**
     * Creates the directory and removes stale .tmp leftovers once per instance, before any
     * download writes into it.
     */
    init {
        if (!cacheDir.exists()) cacheDir.mkdirs()
        cleanTempFiles()
    }
    
    private fun cleanTempFiles() {
        try {
            val tmpFiles = cacheDir.listFiles()?.filter { it.name.endsWith(".tmp") }
            var cleaned = 0
            tmpFiles?.forEach { tmpFile ->
                if (System.currentTimeMillis() - tmpFile.lastModified() > 3600000) {
                    if (tmpFile.delete()) cleaned++
                }
            }
            if (cleaned > 0) Log.d("LayoutDownloader", "🧹 Cleaned $cleaned old temp files")
        } catch (e: Exception) {
            Log.e("LayoutDownloader", "Error cleaning temp files", e)
        }
    }
    
    private fun cleanupOldFiles(mediaId: String, suffix: String, currentFilename: String) {
        try {
            // The trailing underscore keeps slot content_A_1 from matching files of slot
            // content_A_10, because the prefix 42_content_A_1_ differs from 42_content_A_10_ at
            // the character after the 1.
            val prefix = "${mediaId}_${suffix}_"
            val filesToDelete = cacheDir.listFiles { file, filename ->
                filename.startsWith(prefix) && filename != currentFilename && !filename.endsWith(".tmp")
            }?.toList() ?: return
            
            if (filesToDelete.isEmpty()) return
            
            // Deletion waits ten minutes (600000 ms), so older versions stay on disk for that long
            // after the new layout is accepted. Temp files are excluded by the filter above.
            scope.launch {
                delay(cleanupDelayMs)
                filesToDelete.forEach { file -> 
                    try { if (file.exists()) file.delete() } catch (e: Exception) { }
                }
            }
        } catch (e: Exception) {
            Log.w("LayoutDownloader", "Cleanup failed: ${e.message}")
        }
    }

     fun md5Hash(input: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            // Each digest byte becomes two lowercase hex digits, which gives a 32-character name
            // part. If the digest is unavailable, the decimal String hashCode is used instead, and
            // it can carry a minus sign.
            md.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) { input.hashCode().toString() }
    }
    
    private suspend fun downloadContent(task: DownloadTask, forceRedownload: Boolean): Boolean {
        val content = task.content
        val url = content.url ?: return false
        
        val extension = if (content.isWeb()) "html" else url.substringBefore('#').substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase().let { if (it.length in 2..5 && it.all { c -> c.isLetterOrDigit() }) it else "dat" }
        val currentFilename = "${task.mediaId}_${task.suffix}_${md5Hash(url)}.$extension"
        val targetFile = File(cacheDir, currentFilename)
        
        // A non-empty file under this name means the same url was fetched before for this slot, so
        // it is reused without a request.
        if (targetFile.exists() && targetFile.length() > 0) {
            // A forced web refresh first points the item at the existing copy and then falls
            // through to download. If every attempt fails, the item keeps that older local file.
            if (forceRedownload && content.isWeb()) {
                Log.d("LayoutDownloader", "🔄 Force re-downloading WEB content (layout updated): $url")
                content.url = "file://${targetFile.absolutePath}"
            } else {
                content.url = "file://${targetFile.absolutePath}"
                return true
            }
        }

        var lastError: Exception? = null
        
        // Each pass waits for the network, tries the request and backs off. A pass with no network
        // skips the pause through return@repeat, because waitForNetwork has already waited.
        repeat(maxRetries) { attempt ->
            if (!waitForNetwork()) {
                Log.w("LayoutDownloader", "⚠️ No network for layout content $url (attempt ${attempt + 1}/$maxRetries)")
                lastError = Exception("No network connectivity")
                return@repeat
            }
            
            try {
                // downloadFile sets content.url itself on success. A false return (bad status or
                // empty body) leaves lastError unchanged, so the final log may show an earlier
                // error or null.
                if (downloadFile(url, currentFilename, targetFile, content)) return true
                Log.w("LayoutDownloader", "⚠️ Download failed for $url (attempt ${attempt + 1}/$maxRetries)")
            } catch (e: Exception) {
                Log.e("LayoutDownloader", "❌ Error downloading $url (attempt ${attempt + 1}/$maxRetries): ${e.message}")
                lastError = e
            }
            
            if (attempt < maxRetries - 1) {
                delay(retryDelayMs * (attempt + 1))
            }
        }
        
        Log.e("LayoutDownloader", "❌ All $maxRetries attempts failed for $url: ${lastError?.message}")
        return false
    }

    /**
     * Streams the body into filename.tmp and only then moves it to the target, so a partial
     * download never sits under the final name that the cache check in downloadContent relies on.
     * Network and I/O exceptions are not caught here; downloadContent catches them for each
     * attempt.
     */
    private fun downloadFile(url: String, filename: String, targetFile: File, content: AreaContent): Boolean {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "SignageApp-Android/2.0")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            val body = response.body ?: return false
            val tempFile = File(cacheDir, "$filename.tmp")
            FileOutputStream(tempFile).use { out -> body.byteStream().use { it.copyTo(out) } }
            // An empty body counts as a failure, so a zero-length file never reaches the target
            // name.
            if (tempFile.length() == 0L) {
                tempFile.delete()
                return false
            }
            if (tempFile.renameTo(targetFile)) {
                content.url = "file://${targetFile.absolutePath}"
                return true
            }
            // When the rename fails, the bytes are copied over the target instead, and the temp
            // file is removed whether the copy succeeds or not.
            return try {
                tempFile.copyTo(targetFile, overwrite = true)
                tempFile.delete()
                content.url = "file://${targetFile.absolutePath}"
                true
            } catch (e: Exception) {
                tempFile.delete()
                false
            }
        }
    }

    // Files for the same slot under another hash are queued for deletion only once the layout is
    // accepted, so a failed download or a rejected layout keeps the files the current one plays.
    private fun cleanupReplacedFiles(tasks: List<DownloadTask>) = tasks.forEach { task ->
        task.content.url?.takeIf { it.startsWith("file://") }?.let { cleanupOldFiles(task.mediaId, task.suffix, File(it).name) }
    }

    /**
     * Compares with the stored stamp, which defaults to an empty string. A null updatedAt never
     * equals that string, so it always reports a change, and saveLayoutVersion stores nothing for
     * null.
     */
    suspend fun hasLayoutChanged(layoutId: String, updatedAt: String?): Boolean {
        val lastUpdated = prefs.getPrefOrDefault("layout_updated_$layoutId", "")
        return updatedAt != lastUpdated
    }
    
    suspend fun saveLayoutVersion(layoutId: String, updatedAt: String?) {
        if (updatedAt != null) {
            prefs.setPref("layout_updated_$layoutId", updatedAt)
        }
    }

    fun setNetworkCheck(callback: (() -> Boolean)?) { networkCheck = callback }

    /**
     * Polls with doubling pauses capped at five seconds, checking at about 1, 3, 7, 12 and 17 s.
     * Elapsed time is tested only before each pause, so the last check can come after timeoutMs.
     */
    suspend fun waitForNetwork(timeoutMs: Long = 15000L): Boolean {
        val check = networkCheck ?: return true
        if (check.invoke()) return true
        val startTime = System.currentTimeMillis()
        var waitTime = 1000L
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            delay(waitTime)
            if (check.invoke()) {
                Log.d("LayoutDownloader", "🌐 Network available after ${System.currentTimeMillis() - startTime}ms wait")
                return true
            }
            waitTime = (waitTime * 2).coerceAtMost(5000L)
        }
        Log.w("LayoutDownloader", "⚠️ Network not available after ${timeoutMs}ms wait")
        return false
    }

    /**
     * Download all media content from a layout in parallel and update URLs to local paths.
     * Returns JSON with updated layout, or null if too many downloads failed.
     */
    suspend fun downloadLayout(layout: Layout, layoutJson: String, contentId: String, forceRedownload: Boolean): String? = withContext(Dispatchers.IO) {
        Log.d("LayoutDownloader", "🎨 Processing layout contents for $contentId")

        val downloadTasks = mutableListOf<DownloadTask>()

        // Iterate through all areas and contents
        layout.areas.forEach { area ->
            area.contents.forEachIndexed { index, content ->
                // Only process VIDEO, IMAGE and WEB content, plus FABRIC content that has a URL
                val shouldDownload = content.isVideo() || content.isImage() || content.isWeb() ||
                        (content.isFabric() && !content.url.isNullOrEmpty())
                if (!shouldDownload || content.url.isNullOrEmpty() || content.url!!.startsWith("file://")) return@forEachIndexed

                // The suffix uses the item's position within its area, so the same url at another
                // position is stored again under another name.
                val suffix = "content_${area.areaId}_$index"
                val task = DownloadTask(
                    content = content,
                    mediaId = contentId,
                    suffix = suffix
                )
                downloadTasks.add(task)
            }
        }

        // Rádio Indoor: baixar áudios e gravar no aparelho
        val audioItems = layout.audioTrack?.contents?.mapIndexedNotNull { index, item ->
            val url = item?.url
            // Only entries flagged isArquivo with a remote url become downloads. Each pair keeps
            // the original item so its url can be rewritten later.
            if (item == null || !item.isArquivo || url.isNullOrEmpty() || url.startsWith("file://")) return@mapIndexedNotNull null
            val content = AreaContent(
                type = "AUDIO", mediaId = item.mediaId, url = url,
                duration = item.duration, description = item.description, audio = null,
                width = null, height = null, objects = null, backgroundColor = null
            )
            // The slot name falls back to the list index when the item has no mediaId.
            val task = DownloadTask(content, contentId, "audio_${item.mediaId ?: index}")
            item to task
        } ?: emptyList()

        // Audio is fetched one file at a time, before the area content and without
        // forceRedownload. Its results do not count toward the success rate below.
        if (audioItems.isNotEmpty()) {
            var audioOk = 0
            audioItems.forEach { (item, task) ->
                val success = try { downloadContent(task, false) } catch (e: Exception) { Log.e("LayoutDownloader", "Rádio: falha ${task.content.url}: ${e.message}"); false }
                if (success) {
                    // The item's url changes only on success, so a failed file keeps its remote
                    // url.
                    item.url = task.content.url
                    audioOk++
                }
            }
            Log.d("LayoutDownloader", "🎵 Rádio Indoor $contentId: $audioOk/${audioItems.size} áudios no aparelho")
        }

        if (downloadTasks.isEmpty()) {
            Log.d("LayoutDownloader", "📝 No external content to download for $contentId")
            // With no area downloads, the original JSON is returned untouched, unless audio urls
            // were rewritten; in that case the mutated layout is serialised instead.
            return@withContext if (audioItems.isNotEmpty()) {
                cleanupReplacedFiles(audioItems.map { it.second })
                gson.toJson(mapOf("layouts" to listOf(layout)))
            } else layoutJson
        }

        val videoCount = downloadTasks.count { it.content.isVideo() }
        val imageCount = downloadTasks.count { it.content.isImage() }
        val webCount = downloadTasks.count { it.content.isWeb() }
        Log.d("LayoutDownloader", "📥 Downloading ${downloadTasks.size} content items for $contentId (videos=$videoCount, images=$imageCount, web/html=$webCount)")

        // This only logs. The downloads still start, and each one waits for the network on its
        // own.
        if (!waitForNetwork()) {
            Log.e("LayoutDownloader", "❌ No network available for layout $contentId. Will retry individual files.")
        }

        // Parallel downloads (max 3 concurrent)
        val results = mutableListOf<Pair<DownloadTask, Boolean>>()
        val failedUrls = mutableListOf<String>()

        try {
            supervisorScope {
                // Up to three tasks in a batch run concurrently, and each batch is awaited in full
                // before the next starts, so one slow file holds back its batch.
                downloadTasks.chunked(3).forEach { batch ->
                    val batchResults = batch.map { task ->
                        async {
                            try {
                                task to downloadContent(task, forceRedownload)
                            } catch (e: Exception) {
                                Log.e("LayoutDownloader", "Error downloading ${task.content.url}: ${e.message}")
                                task to false
                            }
                        }
                    }.awaitAll()
                    results.addAll(batchResults)
                }
            }
        } catch (e: Exception) {
            Log.e("LayoutDownloader", "Error in parallel download: ${e.message}")
        }

        // Count successes and failures
        var successCount = 0
        results.forEach { (task, success) ->
            if (success) {
                successCount++
            } else {
                // For a forced web refresh that failed, this url is already the local file path.
                failedUrls.add(task.content.url ?: "unknown")
            }
        }

        // Check success rate
        val totalCount = downloadTasks.size
        // totalCount excludes audio. If the scope above threw, results may hold fewer entries than
        // tasks, and the missing tasks count as neither success nor failed url but still lower the
        // rate.
        val successRate = if (totalCount > 0) successCount.toFloat() / totalCount else 1.0f

        val minSuccessRate = when {
            // For up to five items, the threshold is 0 once one file succeeds and 1.0 when none
            // do, which a zero rate never reaches. With 10 items, 2 successes give 0.2 and pass,
            // while 1 success gives 0.1 and fails. Twenty items need 3 successes.
            totalCount <= 5 -> if (successCount >= 1) 0f else 1.0f  // Small layouts need at least one file
            totalCount <= 15 -> 0.2f
            else -> 0.15f
        }

        Log.d("LayoutDownloader", "📊 Layout $contentId: $successCount/$totalCount successful (${(successRate * 100).toInt()}%)")

        if (successRate < minSuccessRate) {
            Log.e("LayoutDownloader", "❌ Layout download failed for $contentId. Rate: ${(successRate * 100).toInt()}% < ${(minSuccessRate * 100).toInt()}%")
            if (failedUrls.isNotEmpty()) {
                Log.e("LayoutDownloader", "   Failed URLs: ${failedUrls.take(5).joinToString()}")
            }
            // Returning here skips cleanupReplacedFiles, so the files used by the previous layout
            // stay on disk.
            return@withContext null  // Return null to signal failure
        }

        if (failedUrls.isNotEmpty()) {
            Log.w("LayoutDownloader", "⚠️ Layout $contentId partially downloaded. Failed: ${failedUrls.size}")
        }
        // Audio slots are cleaned along with area content only here, after the threshold has
        // passed.
        cleanupReplacedFiles(downloadTasks + audioItems.map { it.second })

        // Return updated layout JSON
        gson.toJson(mapOf("layouts" to listOf(layout)))
    }
}
