/*
 * Runs three DAO reads one after another on the IO dispatcher and returns the completed count, the
 * pending count and a content flag as a Triple.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads completed and pending media counts and whether the cached manifest lists any media.
 */
internal class MediaStatsLoader(private val dao: AppDao) : suspend () -> Triple<Int, Int, Boolean> {
    override suspend fun invoke(): Triple<Int, Int, Boolean> {
        val completed = withContext(Dispatchers.IO) { dao.countCompletedMedia() }
        val pending = withContext(Dispatchers.IO) { dao.countPendingMedia() }
        val manifest = withContext(Dispatchers.IO) { dao.getManifest() }
        // Content is assumed unless the manifest is missing or its JSON contains the exact compact
        // text "medias":[].
        val hasContent = manifest != null && !manifest.json.contains("\"medias\":[]")
        return Triple(completed, pending, hasContent)
    }
}
