/*
 * Reads the last manifest cached in the database, decodes it with Gson on the IO dispatcher and
 * returns its media sorted by position, the layout id of the first usable layout item and the
 * manifest version. A missing or unreadable manifest gives an empty triple. A layout id that is
 * found is also stored in IdentityRepository as a side effect.
 */
package com.selronix.player.app

import android.content.Context
import android.util.Log
import app.network.IdentityRepository
import com.google.gson.Gson
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.sync.api.ManifestResponse
import com.selronix.player.sync.api.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import parser.LayoutParser

/** Configuração da playlist salva: o layout atual (layout_id do primeiro layout do manifesto). */
data class PlaylistSettings(val layoutId: String?)

/** Lê a playlist do último manifesto salvo. */
class PlaylistManager(context: Context) {

    private val appContext = context.applicationContext
    private val dao = AppDatabase.getInstance(appContext).appDao()

    /** (mídias em ordem de posição, settings, versão do manifesto); vazia sem manifesto salvo. */
    suspend fun getSavedPlaylist(): Triple<List<MediaItem>, PlaylistSettings?, String?> = withContext(Dispatchers.IO) {
        val cached = dao.getManifest() ?: return@withContext Triple(emptyList(), null, null)
        // A JSON parse error and a JSON body that decodes to null both end in the same empty
        // result as having no cached manifest.
        val manifest = try {
            Gson().fromJson(cached.json, ManifestResponse::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "Manifesto salvo inválido: ${e.message}")
            null
        } ?: return@withContext Triple(emptyList(), null, null)
        // Null entries are dropped before sorting. sortedBy is stable, so items with equal
        // positions keep their manifest order.
        val items = manifest.medias.orEmpty().filterNotNull().sortedBy { it.position }
        // The sequence is lazy, so parsing stops at the first item that yields a layout id and
        // later layout items are never parsed.
        val layoutId = items.asSequence()
            .filter { it.moduleId == 101 && !it.layoutJson.isNullOrBlank() }
            .mapNotNull { LayoutParser.parse(it.layoutJson!!, it.id, it.position).firstOrNull()?.layoutId }
            .firstOrNull()
        // A null or blank id leaves whatever id the repository already holds.
        if (!layoutId.isNullOrBlank()) IdentityRepository.getInstance(appContext).setLayoutId(layoutId)
        // The settings object is non-null here even when layoutId is null.
        Triple(items, PlaylistSettings(layoutId), manifest.manifestVersion)
    }

    companion object {
        private const val TAG = "PlaylistManager"
    }
}
