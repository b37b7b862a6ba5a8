/*
 * Maps WebSocket events onto the player activity's managers. Commands go to the command handler
 * and come back as a JSON reply, and an exception there becomes a failure reply instead of
 * escaping. Config, playlist and design events each launch a coroutine on the application
 * dispatcher inside the activity's lifecycle scope; each of them can invalidate the sync guard
 * before refreshing. Brightness, brightness schedule and auto-start events are applied directly on
 * the calling thread, and a commands-available event is only logged.
 */
package com.selronix.player.app

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.autostart.ScreenBrightness
import com.selronix.player.PlayTVApplication
import com.selronix.player.sync.WebSocketEventHandler
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class PlayerWebSocketEventHandler(private val activity: PlayerActivity) : WebSocketEventHandler {
    override suspend fun onCommandReceived(commandId: String?, command: String?, params: JSONObject?): JSONObject? {
        Log.d("PlayerActivity", "WS: Command received: $command (id: $commandId)")
        // Executa comandos recebidos pela conexão WebSocket
        return try {
            PlayerActivity.getCommandHandler(activity).processCommand(command, params, commandId)
        } catch (e: Exception) {
            Log.e("PlayerActivity", "Error processing command: $command", e)
            // Any exception becomes a failure object: an IllegalStateException with message "bad"
            // yields message "IllegalStateException: bad", and one with a null message yields
            // "IllegalStateException: erro interno".
            JSONObject().apply {
                put("success", false)
                put("code", "E999")
                put("message", "${e.javaClass.simpleName}: ${e.message ?: "erro interno"}")
            }
        }
    }

    override fun onConfigChanged() {
        Log.d("PlayerActivity", "WS: Config changed")
        // The fetch runs inside the coroutine, so this callback returns before the config is
        // reloaded.
        activity.lifecycleScope.launch(PlayTVApplication.dispatcher()) {
            when (val result = PlayerActivity.getConfigManager(activity).fetchAndSaveConfig()) {
                is ConfigResult.Success -> {
                    Log.i("PlayerActivity", "Config reloaded")
                    // Only a Success result invalidates the guard and applies the change; an Error
                    // result leaves both untouched and only logs the throwable.
                    PlayerActivity.getSyncManager(activity).invalidateSyncGuard()
                    // ConfigChangeHandler receives this coroutine's scope rather than the
                    // activity's.
                    ConfigChangeHandler(activity).invoke(this)
                }
                is ConfigResult.Error -> Log.e("PlayerActivity", "Failed to reload config", result.throwable)
            }
        }
    }

    override fun onPlaylistChanged() {
        // Unlike the config path, this always invalidates and resyncs, and any failure is caught
        // and logged.
        activity.lifecycleScope.launch(PlayTVApplication.dispatcher()) {
            try {
                Log.d("PlayerActivity", "WS: Playlist changed")
                // Invalidate sync guard
                PlayerActivity.getSyncManager(activity).invalidateSyncGuard()
                // Trigger manifest sync via manager
                PlayerActivity.getSyncManager(activity).syncManifest()
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Error handling playlist change", e)
            }
        }
    }

    override fun onCommandsAvailable() {
        Log.d("PlayerActivity", "WS: Commands available")
    }

    /**
     * The percent is passed through unchanged on the calling thread.
     */
    override fun onScreenBrightnessPercent(percent: Int) {
        ScreenBrightness.setBrightnessAndNotify(activity, percent)
    }

    override fun onDesignUpdated(mediaId: String) {
        activity.lifecycleScope.launch(PlayTVApplication.dispatcher()) {
            val sync = PlayerActivity.getSyncManager(activity)
            val playlistManager = PlayerActivity.getPlaylistManager(activity)

            try {
                Log.d("PlayerActivity", "DESIGN_UPDATED received for media: $mediaId")

                // Extrai o sufixo do ID do layout da referência
                val parts = mediaId.split("-", limit = 2)
                if (parts.size >= 2) {
                    val layoutIdSuffix = parts[0]

                    // Busca settings atuais da identidade
                    val (_, settings, _) = playlistManager.getSavedPlaylist()
                    // A missing or blank saved layoutId falls back to the identity repository's
                    // value, and a null there becomes an empty string.
                    val layoutId = settings?.layoutId?.takeIf { it.isNotBlank() }
                        ?: app.network.IdentityRepository.getInstance(activity.applicationContext).getLayoutId().orEmpty()

                    // Matching is by suffix: layoutId "L-42abc" matches a mediaId starting "abc-",
                    // while a design for any other layout is ignored.
                    if (layoutId.endsWith(layoutIdSuffix)) {
                        Log.d("PlayerActivity", "Design update for current layout. Refreshing playlist...")

                        // Mostra progress
                        val progressText = PlayerActivity.findProgressText(activity)
                        val progressBar = PlayerActivity.findProgressBar(activity)
                        progressText?.visibility = View.VISIBLE
                        progressText?.text = "Atualizando design..."
                        progressBar?.visibility = View.VISIBLE

                        // Limpa cache
                        val renderer = PlayerActivity.getMediaRenderer(activity)
                        renderer.limparCacheWeb()
                        try {
                            val context = activity.applicationContext
                            coil.Coil.imageLoader(context).memoryCache?.clear()
                            coil.Coil.imageLoader(context).diskCache?.clear()
                        } catch (_: Exception) {}

                        // Força sync
                        sync.invalidateSyncGuard()
                        sync.syncManifest()

                        // Esconde progress após delay
                        kotlinx.coroutines.delay(2000)
                        progressText?.visibility = View.GONE
                        progressBar?.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Failed to refresh after design update", e)
            }
        }
    }

    override fun onBrightnessScheduleReceived(schedule: JSONArray) {
        // The scheduler is handed the activity's lifecycle scope along with the raw JSON array.
        val scheduler = PlayerActivity.getBrightnessScheduler(activity)
        scheduler.updateSchedule(activity.lifecycleScope, activity, schedule)
    }

    override fun onAutoStartEnabledChanged(enabled: Boolean) {
        // Only a preference write; a failure is logged and not reported back over the socket.
        try {
            PlayerActivity.getPreferences(activity).setAutoStartEnabled(enabled)
            Log.i("PlayerActivity", "auto_start_enabled aplicado via WS push: $enabled")
        } catch (e: Exception) {
            Log.e("PlayerActivity", "Falha ao aplicar auto_start_enabled via WS: ${e.message}", e)
        }
    }
}
