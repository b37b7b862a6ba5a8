package com.selronix.player.app

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Tabela de comandos do painel (WebSocket `command`): cada action roda a sua classe e devolve
 * o `data` do command_response; action desconhecida devolve null (o socket responde E005).
 *
 * restart_app, reboot_device, show_overlay, check_app_update, remote_start, remote_stop,
 * remote_status, remote_ready, force_sync, clear_cache, screenshot, pause, resume,
 * toggle_pause, playback_status, webview_layer.
 */
class CommandHandler(private val activity: PlayerActivity) {

    private val restartApp = RestartAppCommand(activity)
    private val rebootDevice = RebootDeviceCommand(activity)
    private val showOverlay = ShowOverlayCommand(activity)
    private val checkUpdate = CheckUpdateHandler(activity)
    private val remoteStart = RemoteStartAction(activity)
    private val remoteStatus = SessionInfoAction(activity)
    private val remoteReady = RemoteReadyCheck(activity)
    private val forceSync = ForceSyncAction(activity)
    private val clearCache = CacheClearAction(activity)
    private val capture = CaptureCommandAction(activity)
    private val pause = PlaybackPauseAction(activity)
    private val resume = PlaybackResumeAction(activity)
    private val togglePause = PlaybackToggleAction(activity)
    private val pausedState = PausedStateQuery(activity)
    private val webViewLayer = WebViewLayerAction(activity)

    suspend fun processCommand(command: String?, params: JSONObject?, commandId: String? = null): JSONObject? {
        Log.d(TAG, "Comando: $command params=$params")
        val ack = JSONObject().put("action", command)
        return when (command) {
            "restart_app" -> { restartApp(); ack }
            "reboot_device" -> {
                // Atraso curto para a resposta sair antes do reboot.
                activity.lifecycleScope.launch { delay(800); rebootDevice() }
                ack
            }
            "show_overlay" -> {
                val p = params ?: JSONObject()
                showOverlay(
                    p.optString("text"),
                    p.optLong("duration", 10) * 1000L,
                    p.optString("event_type").ifEmpty { null },
                    p.optString("cover_url").ifEmpty { null }
                )
                ack
            }
            "check_app_update" -> { checkUpdate(params?.optBoolean("force", true) ?: true); ack }
            "remote_start" -> {
                val url = params?.optString("url").orEmpty()
                require(url.isNotBlank()) { "remote_start sem url" }
                remoteStart(url)
                ack.put("url", url)
            }
            "remote_stop" -> { RemoteStopAction(); ack }
            "remote_status" -> remoteStatus()
            "remote_ready" -> ack.put("ready", remoteReady())
            "force_sync" -> { forceSync(); ack }
            "clear_cache" -> { clearCache(); ack }
            "screenshot" -> { capture(commandId.orEmpty(), params); ack }
            // Na thread UI o runOnUiThread das ações roda na hora, então o estado lido já é o novo.
            "pause" -> withContext(Dispatchers.Main.immediate) { pause(); ack.put("paused", pausedState()) }
            "resume" -> withContext(Dispatchers.Main.immediate) { resume(); ack.put("paused", pausedState()) }
            "toggle_pause" -> withContext(Dispatchers.Main.immediate) { togglePause(); ack.put("paused", pausedState()) }
            "playback_status" -> ack.put("paused", pausedState())
            "webview_layer" -> { webViewLayer(params?.optBoolean("web", true) ?: true); ack }
            else -> null
        }
    }

    companion object {
        private const val TAG = "CommandHandler"
    }
}
