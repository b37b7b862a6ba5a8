package app.overlay

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.selronix.player.camada.OverlayInfo
import com.selronix.player.download.DownloadManager
import com.selronix.player.layout.models.Layout
import database.DaoProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import parser.LayoutParser

/**
 * Gerencia a CAMADA FIXA: layout por cima do layout normal.
 *
 * A camada é montada a partir do arquivo em cache do DownloadManager.
 */
object OverlayManager {

    /**
     * SupervisorJob keeps one failed overlay job from cancelling the scope used by later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    // Estado da camada — só é colocado pronto depois do download + montagem.
    private val _state = MutableStateFlow<Ativa?>(null)
    val state: StateFlow<Ativa?> = _state

    // Versão montada atualmente (da info que gerou a camada).
    @Volatile private var currentVersion: String? = null
    // Id da mídia da barra fixa ativa.
    @Volatile private var currentMediaId: String? = null
    // Job do download + montagem em andamento — cancelado quando uma nova versão é preparada.
    private var overlayJob: Job? = null

    /** Representação pronta pra renderizar. */
    data class Ativa(
        val mediaId: String,
        val layout: Layout,
        val audioMode: String,   // baixar | pausar | mudo
        val volume: Int,         // 0–100
        val version: String,     // versão da info (vazia se ausente)
        val arquivo: File
    )

    /** Se [mediaId] é a mídia da barra fixa ativa (ou prestes a ficar). */
    fun isCurrentMedia(mediaId: String): Boolean = mediaId == currentMediaId

    /** Flag: este processo já tentou restaurar a camada do disco (ver [restoreFromPrefs]). */
    @Volatile private var started = false

    /**
     * Restaura a camada a partir do último OverlayInfo persistido (SharedPreferences).
     *
     * Idempotente (só roda uma vez por processo). Não faz chamada de rede: lê só o que
     * já está em cache.
     */
    fun restoreFromPrefs(context: Context) {
        if (started) return
        // Set before reading prefs, so a missing or unreadable info still uses up the single
        // attempt.
        started = true
        val json = context.getSharedPreferences("camada_fixa", Context.MODE_PRIVATE)
            .getString("info", null) ?: return
        val info = try {
            gson.fromJson(json, OverlayInfo::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        val media = info.media ?: return
        // Set before the build finishes, so isCurrentMedia already matches this media while the
        // overlay is being built.
        currentMediaId = media.id
        // Held as overlayJob, so an info without a bar cancels it before it shows the old one.
        overlayJob = scope.launch {
            val ativa = buildActiveOverlay(context, info) ?: return@launch
            // Only fills an empty state, so an overlay already set by updateOverlay is never
            // replaced by the persisted one.
            if (_state.value == null && isActive) {
                currentVersion = info.version ?: "${media.layoutVersion}|${media.updatedAt}"   // sem isso, updateOverlay rebuilda idêntico
                _state.value = ativa
                Log.i("CamadaFixa", "▶ Camada restaurada do aparelho: ${media.id}")
            }
        }
    }

    /**
     * Monta a [Ativa] a partir de uma info. Usa o arquivo em cache do DownloadManager.
     * @param exigirConsistencia true só pelo [updateOverlay]: rejeita se o cache não bate
     *   com o updatedAt da mídia. [restoreFromPrefs] aceita o que estiver em cache.
     * Retorna null se o download ainda não terminou ou o layout não pôde ser montado.
     */
    private suspend fun buildActiveOverlay(
        context: Context,
        info: OverlayInfo,
        exigirConsistencia: Boolean = false
    ): Ativa? {
        val media = info.media ?: return null
        val cache = try {
            DaoProvider.getDao(context).getMedia(media.id)
        } catch (e: Exception) {
            null
        }
        // Anything other than a completed download means there is no usable file yet, and the
        // caller keeps polling.
        if (cache == null || cache.status != "completed") return null
        // Cache tem que estar consistente com o manifesto que pediu o download.
        if (exigirConsistencia &&
            media.updatedAt != null && cache.serverUpdatedAt != null &&
            cache.serverUpdatedAt != media.updatedAt
        ) return null
        val file = File(cache.filePath)
        // The cache record can point to a file that no longer exists.
        if (!file.exists()) return null

        val json = try {
            file.readText()
        } catch (e: Exception) {
            return null
        }
        // Only the first parsed layout is used, always at position 0.
        val layout = LayoutParser.parse(json, media.id, 0).firstOrNull() ?: return null
        // Prefixo "cx_" nas area ids da camada.
        val layoutCamada = layout.copy(areas = layout.areas.map { it.copy(areaId = "cx_${it.areaId}") })
            .also {
                // Mídia de origem + posição fixa 0.
                it.sourceMediaId = media.id
                it.sourceMediaPosition = 0
            }
        return Ativa(
            mediaId = media.id,
            layout = layoutCamada,
            // pausar/mudo passam; qualquer outro valor (ou null) vira "baixar".
            audioMode = when (info.audioMode) {
                "pausar", "mudo" -> info.audioMode
                else -> "baixar"
            },
            volume = (info.volume ?: 100).coerceIn(0, 100),
            version = info.version ?: "",
            arquivo = file
        )
    }

    /**
     * Se a info mudou, baixa a mídia e monta a [Ativa] — o layout só entra depois de
     * completo. Sem barra → a camada some na hora.
     */
    fun updateOverlay(context: Context, info: OverlayInfo?, dm: DownloadManager) {
        val media = info?.media
        val ativaAgora = info != null && media != null && !media.layoutJson.isNullOrBlank()
        if (!ativaAgora) {
            // Only clears when something is set, so repeated infos without a bar neither log nor
            // rewrite prefs.
            if (currentVersion != null || _state.value != null || currentMediaId != null) {
                Log.i("CamadaFixa", "⏹ Tela sem barra fixa")
                overlayJob?.cancel()
                currentVersion = null
                currentMediaId = null
                _state.value = null
                saveOverlayInfo(context, null)
            }
            return
        }
        // Without an explicit version, layoutVersion 3 and updatedAt u give "3|u".
        val version = info.version ?: "${media.layoutVersion}|${media.updatedAt}"
        // Pede download/montagem enquanto:
        //  - versão nova, OU
        //  - não tem camada com esta versão e não tem download em andamento.
        val jaAtiva = _state.value?.let { it.mediaId == media.id && it.arquivo.exists() } ?: false
        val baixando = overlayJob?.isActive == true
        // Skip only when this version is already showing with its file on disk, or still being
        // prepared. If the file was deleted, it is rebuilt.
        if (version == currentVersion && (jaAtiva || baixando)) return

        Log.i("CamadaFixa", "⬇ Barra fixa ${media.id} versão nova — preparando")
        currentVersion = version
        currentMediaId = media.id
        // Saved before the download, so after a restart restoreFromPrefs can build this overlay
        // once the file is cached.
        saveOverlayInfo(context, info)
        overlayJob?.cancel()
        // Timeout: 15min. Passou disso, libera a versão (currentVersion = null) —
        // a próxima info volta a disparar.
        overlayJob = scope.launch {
            try {
                dm.processManifest(listOf(media))
                // 15 × 60,000 = 900,000 ms. With a 2 s delay, that is about 450 attempts.
                val deadline = System.currentTimeMillis() + 15 * 60_000L
                var ativa: Ativa? = null
                while (System.currentTimeMillis() < deadline) {
                    ativa = buildActiveOverlay(context, info, exigirConsistencia = true)
                    if (ativa != null) break
                    delay(2_000)
                }
                if (ativa == null) {
                    Log.w("CamadaFixa", "Barra fixa ${media.id}: download não terminou; tenta no próximo manifest")
                    // Clearing the version makes the next updateOverlay with this same version
                    // fail the early-return check and start over.
                    currentVersion = null
                    return@launch
                }
                _state.value = ativa
                val areas = ativa.layout.areas.size
                val audios = ativa.layout.audioTrack?.contents?.size ?: 0
                Log.i("CamadaFixa", "✅ Barra fixa ${media.id} pronta: $areas áreas, $audios itens de áudio, modo ${ativa.layout.overlay?.mode}")
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so cancelling for a newer version is not logged as an error and does
                // not clear the currentVersion the newer call already set.
                throw e
            } catch (e: Exception) {
                Log.e("CamadaFixa", "Barra fixa ${media.id}: ${e.message}", e)
                // Same as the timeout path: any failure frees the version so the next info retries
                // it.
                currentVersion = null
            }
        }
    }

    // Persistência da info, lida por [restoreFromPrefs].
    private fun saveOverlayInfo(context: Context, info: OverlayInfo?) {
        try {
            val prefs = context.getSharedPreferences("camada_fixa", Context.MODE_PRIVATE)
            if (info == null) prefs.edit().remove("info").apply()
            else prefs.edit().putString("info", gson.toJson(info)).apply()
        } catch (e: Exception) {
        }
    }
}
