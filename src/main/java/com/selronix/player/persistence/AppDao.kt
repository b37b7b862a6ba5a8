/*
 * Persistence layer over the SQLite helper it is given, covering three tables. Every public method
 * suspends, opens the database through the db getter and runs one parameterised query, delete or
 * insertWithOnConflict. Media rows are read back through Cursor.toMedia, and the two status
 * constants in the companion split rows into completed, permanently failed and pending. The
 * manifest is kept as a single row with id 1, and prefs are a key/value table where a null key is
 * ignored.
 */
package com.selronix.player.persistence

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Acesso às tabelas do AppDatabase. Toda chamada roda em Dispatchers.IO; valores sempre como
 * parâmetros (?), nunca concatenados no SQL.
 */
class AppDao(private val helper: SQLiteOpenHelper) {

    /**
     * A getter rather than a stored field, so it asks the helper on every call; SQLiteOpenHelper
     * keeps the opened database, and the first call is what runs AppDatabase.onCreate on a fresh
     * install.
     */
    private val db: SQLiteDatabase get() = helper.writableDatabase

    // ----- media_cache -----

    suspend fun getAllMedia(): List<MediaCache> = withContext(Dispatchers.IO) {
        // SELECT * is safe here because toMedia looks columns up by name, not by position; use
        // closes the cursor even if mapping throws.
        db.rawQuery("SELECT * FROM media_cache", null).use { c ->
            val list = ArrayList<MediaCache>(c.count)
            while (c.moveToNext()) list += c.toMedia()
            list
        }
    }

    suspend fun getMedia(mediaId: String): MediaCache? = withContext(Dispatchers.IO) {
        // media_id is the primary key, so this matches at most one row.
        db.rawQuery("SELECT * FROM media_cache WHERE media_id = ?", arrayOf(mediaId)).use { c ->
            if (c.moveToFirst()) c.toMedia() else null
        }
    }

    /** Insere ou substitui a linha do mesmo mediaId. */
    suspend fun saveMedia(media: MediaCache) {
        withContext(Dispatchers.IO) {
            // Keys must match the column names created in AppDatabase.onCreate; SQLite has no
            // boolean, so isDynamicContent is written as 1/0 and toMedia reads it back as != 0.
            val v = ContentValues().apply {
                put("media_id", media.mediaId)
                put("file_name", media.fileName)
                put("file_path", media.filePath)
                put("file_size", media.fileSize)
                put("actual_size", media.actualSize)
                put("status", media.status)
                put("downloaded_at", media.downloadedAt)
                put("checksum", media.checksum)
                put("layout_version", media.layoutVersion)
                put("content_updated_at", media.contentUpdatedAt)
                put("is_dynamic_content", if (media.isDynamicContent) 1 else 0)
                put("server_url", media.serverUrl)
                put("server_updated_at", media.serverUpdatedAt)
                put("retry_count", media.retryCount)
                put("downloaded_bytes", media.downloadedBytes)
                put("last_download_time", media.lastDownloadTime)
            }
            // CONFLICT_REPLACE on the media_id primary key removes the old row and inserts this
            // one, so every column takes its value from the given object.
            db.insertWithOnConflict("media_cache", null, v, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    suspend fun deleteMedia(mediaId: String) {
        withContext(Dispatchers.IO) { db.delete("media_cache", "media_id = ?", arrayOf(mediaId)) }
    }

    suspend fun deleteAllMedia() {
        // A null where clause deletes every row in media_cache.
        withContext(Dispatchers.IO) { db.delete("media_cache", null, null) }
    }

    /** Pendentes = ainda não concluídas (nem desistidas de vez). */
    suspend fun countPendingMedia(): Int = withContext(Dispatchers.IO) {
        // Pending is everything except the two constants; for rows with status completed, error
        // and downloading, the count is 2.
        count("SELECT COUNT(*) FROM media_cache WHERE status NOT IN (?, ?)", arrayOf(COMPLETED, FAILED_PERMANENT))
    }

    suspend fun countCompletedMedia(): Int = withContext(Dispatchers.IO) {
        count("SELECT COUNT(*) FROM media_cache WHERE status = ?", arrayOf(COMPLETED))
    }

    /**
     * Fração (0..1) dos bytes já baixados das mídias pendentes com tamanho conhecido;
     * 0 quando não há como medir.
     */
    suspend fun getPendingDownloadProgress(): Float = withContext(Dispatchers.IO) {
        // Per row, done bytes are the larger of actual_size and downloaded_bytes, capped at
        // file_size, and rows without a positive file_size are excluded; e.g. sizes 100 and 200
        // with 40 and 250 downloaded give (40 + 200) / 300 = 0.8.
        db.rawQuery(
            "SELECT SUM(MIN(MAX(actual_size, downloaded_bytes), file_size)), SUM(file_size) FROM media_cache " +
                "WHERE status NOT IN (?, ?) AND file_size > 0",
            arrayOf(COMPLETED, FAILED_PERMANENT)
        ).use { c ->
            if (!c.moveToFirst()) return@use 0f
            val done = c.getLong(0)
            val total = c.getLong(1)
            // The total check keeps the division away from zero and returns 0f instead.
            if (total > 0) done.toFloat() / total else 0f
        }
    }

    // ----- manifest_cache (uma linha só) -----

    suspend fun getManifest(): ManifestCache? = withContext(Dispatchers.IO) {
        // The id is passed as the string "1", and it matches the INTEGER PRIMARY KEY value 1
        // through SQLite's column affinity.
        db.rawQuery("SELECT json FROM manifest_cache WHERE id = ?", arrayOf("1")).use { c ->
            if (c.moveToFirst()) ManifestCache(c.getString(0)) else null
        }
    }

    suspend fun saveManifest(json: String) {
        withContext(Dispatchers.IO) {
            val v = ContentValues().apply {
                // A fixed id with CONFLICT_REPLACE keeps the table at one row, and each save
                // overwrites the previous manifest.
                put("id", 1)
                put("json", json)
            }
            db.insertWithOnConflict("manifest_cache", null, v, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    // ----- app_prefs -----

    suspend fun getPref(key: String?): String? = withContext(Dispatchers.IO) {
        // A null key returns null without touching the database.
        if (key == null) return@withContext null
        // A missing key and a stored NULL value both come back as null, so callers cannot tell
        // them apart.
        db.rawQuery("SELECT pref_value FROM app_prefs WHERE pref_key = ?", arrayOf(key)).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
        }
    }

    suspend fun setPref(pref: AppPrefs) {
        withContext(Dispatchers.IO) {
            // A pref with a null key is dropped silently.
            val key = pref.key ?: return@withContext
            val v = ContentValues().apply {
                put("pref_key", key)
                // A null value is stored as SQL NULL, which the nullable pref_value column allows.
                put("pref_value", pref.value)
            }
            db.insertWithOnConflict("app_prefs", null, v, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * This does not switch dispatcher itself; it is only called from inside the
     * withContext(Dispatchers.IO) blocks above.
     */
    private fun count(sql: String, args: Array<String>): Int =
        db.rawQuery(sql, args).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * getColumnIndexOrThrow throws if a column is absent; each nullable column is tested with
     * isNull first so that NULL becomes Kotlin null and is not read as 0 or an empty value.
     */
    private fun Cursor.toMedia(): MediaCache {
        fun col(name: String) = getColumnIndexOrThrow(name)
        return MediaCache(
            mediaId = getString(col("media_id")),
            fileName = getString(col("file_name")),
            filePath = getString(col("file_path")),
            fileSize = getLong(col("file_size")),
            actualSize = getLong(col("actual_size")),
            status = getString(col("status")),
            downloadedAt = getLong(col("downloaded_at")),
            checksum = if (isNull(col("checksum"))) null else getString(col("checksum")),
            layoutVersion = if (isNull(col("layout_version"))) null else getInt(col("layout_version")),
            contentUpdatedAt = if (isNull(col("content_updated_at"))) null else getString(col("content_updated_at")),
            isDynamicContent = getInt(col("is_dynamic_content")) != 0,
            serverUrl = getString(col("server_url")),
            serverUpdatedAt = if (isNull(col("server_updated_at"))) null else getString(col("server_updated_at")),
            retryCount = getInt(col("retry_count")),
            downloadedBytes = getLong(col("downloaded_bytes")),
            lastDownloadTime = getLong(col("last_download_time")),
        )
    }

    companion object {
        /**
         * These strings must equal the status values stored in media_cache, or the pending and
         * completed counts will misclassify rows.
         */
        private const val COMPLETED = "completed"
        private const val FAILED_PERMANENT = "failed_permanent"
    }
}
