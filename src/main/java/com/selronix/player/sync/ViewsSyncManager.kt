/*
 * Keeps a file-backed queue of playback views and uploads it in batches. recordView appends one
 * tab-separated line per view. syncViews reads up to MAX_BATCH valid lines on the IO dispatcher
 * and posts them with the stored token. Only after an HTTP success does it rewrite the file
 * without the lines it sent. Every file access holds the companion's lock, which all instances
 * share, so an append never interleaves with a read or a rewrite.
 */
package com.selronix.player.sync

import android.content.Context
import android.util.Log
import app.autostart.PreferencesManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.SyncViewsRequest
import com.selronix.player.sync.api.ViewData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exibições registradas pelo scheduler, enviadas ao sync_views.php.
 *
 * Cada exibição é uma linha de filesDir/diagnostics/pending_views.tsv (mediaId, data/hora,
 * duração em s): sobrevive a restart e só sai do arquivo depois de um envio aceito.
 */
class ViewsSyncManager(context: Context) {

    private val prefs = PreferencesManager(context)
    private val file = File(File(context.filesDir, "diagnostics"), "pending_views.tsv")

    fun recordView(mediaId: String, durationSeconds: Long) {
        // Uses device local time, and Locale.US keeps the digits ASCII whatever the device
        // language.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // Tabs and newlines in the id are blanked so each view stays one line of exactly three
        // columns.
        val line = "${mediaId.replace('\t', ' ').replace('\n', ' ')}\t$now\t$durationSeconds\n"
        synchronized(lock) {
            try {
                file.parentFile?.mkdirs()
                file.appendText(line)
            } catch (e: Exception) {
                Log.w(TAG, "recordView falhou: ${e.message}")
            }
        }
    }

    suspend fun syncViews() {
        // Without a token nothing is read or sent, and the views wait in the file.
        val token = prefs.getToken() ?: return
        val views = withContext(Dispatchers.IO) { readViews() }
        if (views.isEmpty()) return
        // A network error or a non-2xx reply returns before the rewrite, so the same views are
        // sent again on the next call.
        val resp = try {
            ApiClient.api.syncViews(SyncViewsRequest(token, views))
        } catch (e: Exception) {
            Log.w(TAG, "sync_views.php sem rede: ${e.message}")
            return
        }
        if (!resp.isSuccessful) {
            Log.w(TAG, "sync_views.php HTTP ${resp.code()}")
            return
        }
        // Views recorded during the request were appended after the sent ones and stay.
        withContext(Dispatchers.IO) { dropFirst(views.size) }
        Log.d(TAG, "${views.size} exibições enviadas")
    }

    private fun readViews(): List<ViewData> = synchronized(lock) {
        if (!file.exists()) return emptyList()
        try {
            file.readLines().mapNotNull { line ->
                val cols = line.split("\t")
                // Lines whose third column is not a number are skipped, and dropFirst applies the
                // same filter so its count lines up with what was sent.
                val duration = cols.getOrNull(2)?.toLongOrNull() ?: return@mapNotNull null
                ViewData(cols[0], cols[1], duration)
            }.take(MAX_BATCH)
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun dropFirst(count: Int) = synchronized(lock) {
        try {
            // With 520 valid lines and 500 sent, the 20 left plus any appended since survive,
            // while malformed lines vanish in the rewrite.
            val rest = file.readLines().filter { it.split("\t").getOrNull(2)?.toLongOrNull() != null }.drop(count)
            file.writeText(rest.joinToString("") { "$it\n" })
        } catch (e: Exception) {
            Log.w(TAG, "limpeza das exibições falhou: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "ViewsSyncManager"
        private const val MAX_BATCH = 500
        private val lock = Any()
    }
}
