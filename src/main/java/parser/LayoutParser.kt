package parser

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.selronix.player.layout.models.Layout
import com.selronix.player.layout.models.LayoutArea
import com.selronix.player.layout.models.ScreenConfig
import com.selronix.player.layout.models.SyncRules

/**
 * Lê o JSON de layout salvo pelo download: `{"layouts":[...]}` (como o LayoutDownloader grava) ou
 * um layout solto (o `layout_json` original do manifesto). Nunca lança: JSON inválido dá lista vazia.
 *
 * O Gson não roda construtor, então campos ausentes chegam null mesmo com tipo não-nulo: aqui eles
 * ganham valores vazios, e layouts sem `areas` (ou áreas sem `position`) são descartados.
 */
object LayoutParser {

    private const val TAG = "LayoutParser"
    private val gson = Gson()

    fun parse(json: String, mediaId: String, position: Int): List<Layout> {
        return try {
            val root = JsonParser.parseString(json)
            val items: List<JsonElement> = when {
                root.isJsonObject && root.asJsonObject.has("layouts") -> root.asJsonObject.getAsJsonArray("layouts").toList()
                root.isJsonObject -> listOf(root)
                else -> emptyList()
            }
            items.mapNotNull { toLayout(it, mediaId, position) }
        } catch (e: Exception) {
            Log.w(TAG, "Layout JSON inválido ($mediaId): ${e.message}")
            emptyList()
        }
    }

    @Suppress("USELESS_ELVIS", "SENSELESS_COMPARISON")
    private fun toLayout(element: JsonElement, mediaId: String, position: Int): Layout? {
        val raw = gson.fromJson(element, Layout::class.java) ?: return null
        if (raw.areas == null) {
            Log.w(TAG, "Layout sem áreas ignorado ($mediaId)")
            return null
        }
        val areas = raw.areas.mapIndexedNotNull { index, area ->
            if (area.position == null) return@mapIndexedNotNull null
            area.copy(areaId = area.areaId ?: index.toString(), name = area.name ?: "")
        }
        val screen = raw.screenConfig
        val rules = raw.syncRules
        return raw.copy(
            layoutId = raw.layoutId ?: mediaId,
            name = raw.name ?: "",
            version = raw.version ?: "",
            screenConfig = ScreenConfig(
                screen?.resolution ?: "",
                screen?.orientation ?: "",
                screen?.formato ?: ""
            ),
            syncRules = if (rules == null) SyncRules("", false, false, 0L)
                else rules.copy(masterAreaId = rules.masterAreaId ?: ""),
            areas = areas,
            sourceMediaId = mediaId,
            sourceMediaPosition = position
        )
    }
}
