package com.selronix.player.sync

import android.content.Context
import android.util.Log
import app.autostart.PreferencesManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.DownloadStatusRequest
import com.selronix.player.sync.api.PlayTVApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Informa ao painel (download_status.php) o resultado de cada download e a grade de mídias.
 * Dispara e esquece: roda no próprio escopo, fora da thread de quem chama, um envio por vez e na ordem
 * das chamadas (o "pending" da grade chega antes do "completed"); falhas só vão ao log.
 */
class DownloadStatusReporter(context: Context) {

    private val prefs = PreferencesManager(context.applicationContext)
    private val api: PlayTVApi get() = ApiClient.api
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = Channel<(String) -> List<DownloadStatusRequest>>(Channel.UNLIMITED)

    init {
        scope.launch { for (build in queue) deliver(build) }
    }

    fun reportSuccess(mediaId: String, fileSize: Long) {
        send { token -> listOf(DownloadStatusRequest(token, mediaId, "completed", fileSize = fileSize)) }
    }

    fun reportFailure(
        mediaId: String,
        playlistId: String?,
        errorType: String,
        message: String,
        url: String,
        retryCount: Int
    ) {
        send { token ->
            listOf(
                DownloadStatusRequest(
                    token, mediaId, "failed", playlistId = playlistId, errorType = errorType,
                    errorMessage = message, url = url, retryCount = retryCount
                )
            )
        }
    }

    // A grade nova: cada mídia dela entra como "pending" até o download terminar.
    fun notifyGridChanged(mediaIds: List<String>) {
        send { token -> mediaIds.map { DownloadStatusRequest(token, it, "pending") } }
    }

    private fun send(build: (String) -> List<DownloadStatusRequest>) {
        queue.trySend(build)
    }

    private suspend fun deliver(build: (String) -> List<DownloadStatusRequest>) {
        try {
            // Sem token (ainda sem login) não há o que informar.
            val token = prefs.getToken() ?: return
            for (request in build(token)) {
                val response = api.downloadStatus(request)
                if (!response.isSuccessful) {
                    Log.w(TAG, "download_status ${request.mediaId} (${request.status}): HTTP ${response.code()}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "download_status falhou: ${e.message}")
        }
    }

    private companion object {
        private const val TAG = "DownloadStatusReporter"
    }
}
