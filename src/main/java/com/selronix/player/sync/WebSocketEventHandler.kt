package com.selronix.player.sync

import org.json.JSONArray
import org.json.JSONObject

/**
 * Recebe os eventos do WebSocketManager. Os pushes chegam na thread de leitura do OkHttp;
 * onCommandReceived roda no scope do manager e devolve o `data` do command_response
 * (null = comando desconhecido, respondido com E005).
 */
interface WebSocketEventHandler {
    suspend fun onCommandReceived(commandId: String?, command: String?, params: JSONObject?): JSONObject?
    fun onConfigChanged()
    fun onPlaylistChanged()
    fun onCommandsAvailable()
    fun onScreenBrightnessPercent(percent: Int)
    fun onDesignUpdated(mediaId: String)
    fun onBrightnessScheduleReceived(schedule: JSONArray)
    fun onAutoStartEnabledChanged(enabled: Boolean)
}
