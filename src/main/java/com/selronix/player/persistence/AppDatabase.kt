/*
 * SQLiteOpenHelper subclass that creates the media_cache, app_prefs and manifest_cache tables the
 * first time the file is opened. Each instance builds one AppDao bound to itself. The companion
 * caches a single instance keyed by application context, using a lock-free read first and then a
 * synchronized re-check.
 */
package com.selronix.player.persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * O banco SQLite do app (playtv.db): mídias baixadas, manifesto e preferências chave/valor.
 * Um por processo: todos os acessos passam por getInstance (ServiceLocator e
 * database.DaoProvider apontam para cá).
 */
class AppDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * Kept only so getInstance can check that the cached instance belongs to the same application
     * context.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Building the DAO does not open the file; the database is opened on the DAO's first query.
     */
    private val dao = AppDao(this)

    fun appDao(): AppDao = dao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE media_cache (
                media_id TEXT PRIMARY KEY NOT NULL,
                file_name TEXT NOT NULL,
                file_path TEXT NOT NULL,
                file_size INTEGER NOT NULL,
                actual_size INTEGER NOT NULL,
                status TEXT NOT NULL,
                downloaded_at INTEGER NOT NULL,
                checksum TEXT,
                layout_version INTEGER,
                content_updated_at TEXT,
                is_dynamic_content INTEGER NOT NULL,
                server_url TEXT NOT NULL,
                server_updated_at TEXT,
                retry_count INTEGER NOT NULL,
                downloaded_bytes INTEGER NOT NULL DEFAULT 0,
                last_download_time INTEGER NOT NULL DEFAULT 0
            )"""
        )
        // pref_value is nullable, which matches how AppDao.getPref and setPref handle null values.
        db.execSQL("CREATE TABLE app_prefs (pref_key TEXT PRIMARY KEY NOT NULL, pref_value TEXT)")
        // AppDao.saveManifest always writes id 1, so this table holds one row.
        db.execSQL(
            "CREATE TABLE manifest_cache (id INTEGER PRIMARY KEY NOT NULL, json TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Versão única até aqui: nada a migrar.
    }

    companion object {
        private const val DB_NAME = "playtv.db"
        private const val DB_VERSION = 1

        @Volatile
        private var instance: AppDatabase? = null

        /** Um por Application (no aparelho, um por processo). */
        fun getInstance(context: Context): AppDatabase {
            val app = context.applicationContext
            // Fast path without the lock, relying on the @Volatile read of instance.
            instance?.takeIf { it.appContext === app }?.let { return it }
            return synchronized(this) {
                // Re-checked under the lock so that two threads racing past the fast path create
                // only one helper; a different application context replaces the cached instance.
                instance?.takeIf { it.appContext === app } ?: AppDatabase(app).also { instance = it }
            }
        }
    }
}
