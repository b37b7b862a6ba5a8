package com.selronix.player.sync

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.autostart.PreferencesManager
import app.autostart.RemoteFlags
import app.overlay.OverlayManager
import app.state.AppState
import app.state.StateMachine
import com.google.gson.Gson
import com.selronix.player.di.ServiceLocator
import com.selronix.player.download.DownloadManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.LoginRequest
import com.selronix.player.sync.api.ManifestRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex

/**
 * Ativação (login.php) e sincronização do manifesto (manifest.php).
 *
 * O manifesto recebido é salvo compacto no AppDao (lido de volta pela playlist e pelas
 * estatísticas de mídia), as mídias vão para o DownloadManager, a camada fixa para o
 * OverlayManager e as flags para o RemoteFlags.
 */
class SyncManager(
    private val context: Context,
    private val downloadManager: DownloadManager
) {

    data class LoginResult(val success: Boolean, val message: String?)

    private val api = ApiClient.api
    private val prefs = PreferencesManager(context)
    private val dao = ServiceLocator.provideDao(context)
    private val deviceInfoManager = DeviceInfoManager(context)
    private val gson = Gson()

    suspend fun performLogin(code: String): LoginResult {
        return try {
            val resp = api.login(LoginRequest(code = code, deviceInfo = deviceInfoManager.buildDeviceInfoMap()))
            val body = resp.body()
            val token = body?.token
            if (!resp.isSuccessful || body == null || token.isNullOrBlank()) {
                val message = body?.message ?: "Falha na ativação (HTTP ${resp.code()})"
                Log.w(TAG, "Login recusado: $message")
                return LoginResult(false, message)
            }

            prefs.setToken(token)
            prefs.setStationId(body.stationId)
            val city = body.city
            val state = body.state
            if (!city.isNullOrBlank() && !state.isNullOrBlank()) {
                prefs.saveLocation(city, state)
            }
            Log.d(TAG, "Login OK: estação ${body.stationId}")
            LoginResult(true, body.message)
        } catch (e: Exception) {
            Log.e(TAG, "Erro no login: ${e.message}")
            LoginResult(false, "Sem conexão com o servidor: ${e.message}")
        }
    }

    /**
     * Guarda contra syncs simultâneos ou em sequência: um sync em andamento faz o outro
     * desistir, e depois de uma resposta do servidor os próximos [MIN_SYNC_INTERVAL_MS] não
     * buscam de novo, até [invalidateSyncGuard].
     */
    private val syncMutex = Mutex()
    @Volatile private var lastSyncAt = 0L

    fun invalidateSyncGuard() {
        lastSyncAt = 0L
        Log.d(TAG, "Guarda de sync invalidada")
    }

    suspend fun syncManifest() {
        if (!syncMutex.tryLock()) {
            Log.d(TAG, "Sync já em andamento, ignorado")
            return
        }
        try {
            val since = SystemClock.elapsedRealtime() - lastSyncAt
            if (lastSyncAt != 0L && since < MIN_SYNC_INTERVAL_MS) {
                Log.d(TAG, "Sync feito há ${since}ms, ignorado")
                return
            }
            fetchManifest()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Some callers launch this without a try (ForceSyncAction).
            Log.e(TAG, "Erro no sync do manifesto: ${e.message}", e)
        } finally {
            syncMutex.unlock()
        }
    }

    private suspend fun fetchManifest() {
        val token = prefs.getToken()
        if (token.isNullOrBlank()) {
            Log.w(TAG, "Sem token, sync ignorado")
            return
        }
        if (!StateMachine.isPlaybackActive) moveTo(AppState.Syncing)

        val lastVersion = prefs.getManifestVersion()
        val t1 = SystemClock.elapsedRealtime()
        val resp = try {
            api.getManifest(ManifestRequest(token = token, lastManifest = lastVersion))
        } catch (e: Exception) {
            Log.w(TAG, "manifest.php sem rede: ${e.message}")
            playSavedManifest()
            return
        }
        val t2 = SystemClock.elapsedRealtime()
        val body = resp.body()
        if (!resp.isSuccessful || body == null) {
            Log.w(TAG, "manifest.php HTTP ${resp.code()}")
            playSavedManifest()
            return
        }
        lastSyncAt = SystemClock.elapsedRealtime()
        ScreenSync.onServerTime(body.serverTimeMs, t2 - t1)
        RemoteFlags.updateFromRemote(body.flags)

        if (!body.hasChanges) {
            Log.d(TAG, "Manifesto ${body.manifestVersion} sem mudanças")
            moveTo(stateFromCache())
            return
        }

        val medias = body.medias ?: emptyList()
        Log.d(TAG, "Manifesto novo ${body.manifestVersion}: ${medias.size} mídias")
        dao.saveManifest(gson.toJson(body))
        OverlayManager.updateOverlay(context, body.overlay, downloadManager)
        // The overlay's media is kept by the cleanup like any media of the manifest.
        val activeIds = medias.map { it.id } + listOfNotNull(body.overlay?.media?.id)
        downloadManager.cleanupObsoleteFiles(activeIds, emptyMap())
        downloadManager.processManifest(medias, waitForAll = true)
        prefs.setManifestVersion(body.manifestVersion)

        val next = when {
            medias.isEmpty() -> AppState.WaitingForContent
            dao.countCompletedMedia() > 0 -> AppState.Playing
            else -> AppState.Downloading
        }
        moveTo(next)
    }

    /** Sem resposta do servidor: segue com o manifesto salvo. */
    private suspend fun playSavedManifest() {
        val completed = dao.countCompletedMedia()
        moveTo(if (completed > 0) AppState.OfflinePlaying else AppState.WaitingForContent)
    }

    private suspend fun stateFromCache(): AppState {
        val current = StateMachine.state.value
        if (current is AppState.Playing || current is AppState.OfflinePlaying) return AppState.Playing
        return when {
            dao.countCompletedMedia() > 0 -> AppState.Playing
            dao.countPendingMedia() > 0 -> AppState.Downloading
            else -> AppState.WaitingForContent
        }
    }

    private fun moveTo(next: AppState) {
        // Only the panel's answer unblocks: a sync never moves a blocked player.
        if (StateMachine.state.value is AppState.Blocked) return
        StateMachine.transitionTo(next)
    }

    companion object {
        private const val TAG = "SyncManager"
        private const val MIN_SYNC_INTERVAL_MS = 30_000L
    }
}
