package com.selronix.player.sync

import android.util.Log
import com.selronix.player.monitoring.TelemetryCounters
import com.selronix.player.util.SslHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class WebSocketManager(
    private val stationId: String,
    private val scope: CoroutineScope,
    private val eventHandler: WebSocketEventHandler,
    private val token: String? = null,    // device auth
    private val reserva: Boolean = false  // true = canal reserva
) {
    private var webSocket: WebSocket? = null
    private val client = SslHelper.createStreamingClientBuilder()
        .build()

    // Reconnection — exponential backoff with jitter
    // random delay up to baseDelay × 2^attempt, capped at maxReconnectDelay
    private var reconnectAttempts = 0
    private var reconnectJob: Job? = null
    private val maxReconnectDelay = 60_000L // 60 segundos teto

    private var _connectionState = WebSocketState.DISCONNECTED

    // Debounce de playlist_changed inbound
    private var lastPlaylistChangeTime = 0L
    private val DEBOUNCE_TIME = 5000L // 5 segundos
    // Última playlist_changed recebida dentro da janela de debounce — guardamos
    // o JSON mais recente e o aplicamos logo após a janela fechar.
    private var pendingPlaylistJson: JSONObject? = null
    private var pendingPlaylistJob: Job? = null

    // Heartbeat — active ping/pong to detect zombie connections
    private var heartbeatJob: Job? = null
    private var pendingPingCount = 0
    private val MAX_UNANSWERED_PINGS = 3
    private val HEARTBEAT_INTERVAL_MS = 30_000L

    /** Identificador deste socket específico — registrado na dedup de comandos para
     *  distinguir comandos já tratados por este canal dos tratados pelo socket gêmeo. */
    private val canalId: Int = System.identityHashCode(this)

    init {
        // Only primary instances are registered, so reserve sockets never count toward
        // algumPrincipalConectado.
        if (!reserva) synchronized(principais) { principais.add(this) }
    }

    /** Aplica o playlist_changed despachando pro handler certo: onDesignUpdated
     *  quando o painel marca reason="design_updated" + media_id, e o
     *  recarregamento normal da playlist nos demais casos. */
    private fun aplicarPlaylistChanged(json: JSONObject) {
        val data = json.optJSONObject("data")
        // A design_updated with an empty media_id falls through to a full playlist reload.
        if (data?.optString("reason") == "design_updated") {
            val mediaId = data.optString("media_id")
            if (mediaId.isNotEmpty()) {
                eventHandler.onDesignUpdated(mediaId)
                return
            }
        }
        eventHandler.onPlaylistChanged()
    }

    private fun handleMessage(message: String) {
        try {
            // Any inbound frame counts as liveness, so a server that keeps sending other messages
            // never trips zombie detection even without pongs.
            pendingPingCount = 0  // Any message from server = connection is alive

            val json = JSONObject(message)
            val type = json.optString("type")

            when (type) {
                // commands_available: o painel avisa que há comando pendente.
                "commands_available" -> {
                    eventHandler.onCommandsAvailable()
                }

                "playlist_changed" -> {
                    handlePlaylistChanged(json)
                }

                "config_changed" -> {
                    eventHandler.onConfigChanged()
                }

                // Ping/pong JSON.
                "ping" -> handlePing(json)

                // No-op: pong do servidor não precisa de tratamento.
                "pong" -> {}

                // Handshake opcional do servidor. Não inicia tráfego.
                "hello" -> Log.i(TAG, "Server hello received (station: ${json.optString("station_id", "")})")

                "set_brightness_schedule" -> handleSetBrightnessSchedule(json)

                "command" -> handleCommand(json)

                "set_auto_start" -> handleSetAutoStart(json)

                "set_brightness" -> handleSetBrightness(json)

                else -> Log.w(TAG, "Unknown message type: $type")
            }

        } catch (e: Exception) {
            Log.w(TAG, "Invalid message format: ${e.message}")
        }
    }

    /**
     * Resposta a uma mensagem de ping do servidor: ecoa "ping_id" em "pong".
     */
    private fun handlePing(json: JSONObject) {
        pendingPingCount = 0
        val pong = JSONObject().apply {
            put("type", "pong")
            put("ping_id", json.optString("ping_id", ""))
            put("timestamp", System.currentTimeMillis())
        }
        send(pong.toString())
    }

    /**
     * Debounce inbound de playlist_changed (5s):
     * - fora da janela: aplica imediatamente
     * - dentro: guarda o evento MAIS RECENTE e agenda pra disparar quando a
     *   janela fechar ("último vence").
     */
    @Synchronized
    private fun handlePlaylistChanged(json: JSONObject) {
        val now = System.currentTimeMillis()
        val sinceLast = now - lastPlaylistChangeTime
        if (sinceLast < DEBOUNCE_TIME) {
            pendingPlaylistJson = json
            // Only one timer runs per window; later events inside it just overwrite
            // pendingPlaylistJson and do not push the timer back.
            if (pendingPlaylistJob?.isActive != true) {
                // dispara com uma folga (+250ms) pra cair depois do fim exato
                // da janela de debounce
                val waitMs = (DEBOUNCE_TIME - sinceLast) + 250L
                pendingPlaylistJob = scope.launch {
                    delay(waitMs)
                    // Taken under the same lock as the socket thread, and the timer counts as done
                    // from here, so an event arriving now gets a timer of its own.
                    val pending = synchronized(this@WebSocketManager) {
                        pendingPlaylistJob = null
                        pendingPlaylistJson.also { pendingPlaylistJson = null }
                    }
                    if (pending != null) {
                        Log.d(TAG, "playlist_changed adiado pelo debounce: aplicando agora")
                        // A deferred apply opens a fresh 5s window from when it fired.
                        lastPlaylistChangeTime = System.currentTimeMillis()
                        aplicarPlaylistChanged(pending)
                    }
                }
            } else {
                Log.d(TAG, "playlist_changed dentro do debounce: substituiu o aviso pendente")
            }
            return
        }
        lastPlaylistChangeTime = now
        // An event between 5000 and 5250ms is applied here directly; clearing the pending JSON
        // makes the still-sleeping timer find null and do nothing.
        pendingPlaylistJson = null
        aplicarPlaylistChanged(json)
    }

    /**
     * Push do painel para habilitar/desabilitar auto-start. Precedência:
     * data.enabled > enabled > auto_start_enabled; sem nenhum, ignora.
     */
    private fun handleSetAutoStart(json: JSONObject) {
        val data = json.optJSONObject("data")
        val enabled = when {
            // org.json returns the default true when the key exists but is not a boolean or
            // "true"/"false".
            data != null && data.has("enabled") -> data.optBoolean("enabled", true)
            json.has("enabled") -> json.optBoolean("enabled", true)
            json.has("auto_start_enabled") -> json.optBoolean("auto_start_enabled", true)
            else -> {
                Log.w(TAG, "set_auto_start ignorado: campo 'enabled' ausente")
                return
            }
        }
        Log.i(TAG, "set_auto_start push recebido: enabled=$enabled")
        eventHandler.onAutoStartEnabledChanged(enabled)
    }

    /**
     * Push de brilho do painel. Precedência: data.* > top-level,
     * brightness_percent antes de brightness; valores fora de 0-100 são ignorados.
     */
    private fun handleSetBrightness(json: JSONObject) {
        val data = json.optJSONObject("data")
        val brightness = when {
            // A non-numeric value gives -1 and is rejected below; a fractional number is
            // truncated, e.g. 75.9 becomes 75.
            data != null && data.has("brightness_percent") -> data.optInt("brightness_percent", -1)
            data != null && data.has("brightness") -> data.optInt("brightness", -1)
            json.has("brightness_percent") -> json.optInt("brightness_percent", -1)
            json.has("brightness") -> json.optInt("brightness", -1)
            else -> -1
        }
        if (brightness !in 0..100) {
            Log.w(TAG, "set_brightness ignorado (brightness_percent 0-100): recebido=$brightness")
            return
        }
        Log.d(TAG, "set_brightness push: $brightness%")
        eventHandler.onScreenBrightnessPercent(brightness)
    }

    private fun handleSetBrightnessSchedule(json: JSONObject) {
        val data = json.optJSONObject("data")
        // Unlike handleCommand, a "data" object without "schedule" still falls back to a top-level
        // "schedule".
        val schedule = data?.optJSONArray("schedule") ?: json.optJSONArray("schedule")
        if (schedule == null) {
            Log.w(TAG, "set_brightness_schedule ignorado: campo 'schedule' ausente")
            return
        }
        Log.d(TAG, "set_brightness_schedule push: ${schedule.length()} entradas")
        eventHandler.onBrightnessScheduleReceived(schedule)
    }

    /** Processes a command from the WebSocket and sends the result back over the socket */
    private fun handleCommand(json: JSONObject) {
        val data = json.optJSONObject("data")
        // When "data" is an object, all three fields come only from it; optString never returns
        // null, so the top level is read only when "data" is absent or not an object.
        val commandId = data?.optString("command_id", "") ?: json.optString("command_id", "")
        val action = data?.optString("action", "") ?: json.optString("action", "")
        val params = data?.optJSONObject("params") ?: json.optJSONObject("params")

        if (commandId.isEmpty() || action.isEmpty()) {
            Log.w(TAG, "Invalid command: missing command_id or action. JSON: $json")
            return
        }

        // Deduplicação entre canais (ver processedCommands): o mesmo comando pode chegar
        // pelo socket gêmeo. Executa uma vez; se o duplicado chegou pelo MESMO canal,
        // reenvia o ack; se quem processou foi o OUTRO canal, só ignora.
        val origemDuplicada: Int?
        synchronized(processedCommands) {
            origemDuplicada = processedCommands[commandId]
            // Read and insert happen under one lock, so if both sockets receive the same id at
            // once, exactly one sees null and executes it.
            if (origemDuplicada == null) processedCommands[commandId] = canalId
        }
        if (origemDuplicada != null) {
            // The ack with dedup=true is sent at once, even if the first execution is still
            // running in its coroutine, so it can arrive before the real response.
            if (origemDuplicada == canalId) {
                Log.w(TAG, "Comando duplicado $commandId ($action) ignorado - reenviando ack")
                sendCommandResponse(commandId, "success", data = JSONObject().put("dedup", true))
            } else {
                Log.i(TAG, "Comando $commandId ($action) já executado pelo outro canal - ignorado")
            }
            return
        }

        Log.d(TAG, "Processing command: $action (id: $commandId)")

        scope.launch {
            try {
                // A null result means the handler does not know the action, reported as E005; a
                // thrown exception becomes E999 with its message.
                val result = eventHandler.onCommandReceived(commandId, action, params)
                if (result != null) {
                    sendCommandResponse(commandId, "success", data = result)
                } else {
                    // Unknown command action
                    sendCommandResponse(commandId, "error", data = JSONObject().apply {
                        put("code", "E005")
                        put("message", "Comando desconhecido: $action")
                    })
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error processing command $action: ${e.message}")
                sendCommandResponse(commandId, "error", data = JSONObject().apply {
                    put("code", "E999")
                    put("message", e.message ?: "Erro interno")
                })
            }
        }
    }

    /** Sends a command response back over the socket */
    private fun sendCommandResponse(commandId: String, status: String, data: JSONObject) {
        val response = JSONObject().apply {
            put("type", "command_response")
            put("command_id", commandId)
            put("status", status)
            put("data", data)
            put("timestamp", System.currentTimeMillis())
        }
        send(response.toString())
    }

    /** Geração do socket atual: cada novo socket (ou desconexão) incrementa o contador,
     *  e todo callback de um socket de geração anterior é ignorado. */
    @Volatile
    private var socketGen = 0L

    /**
     * Código de fechamento do servidor que dita o intervalo mínimo até a próxima
     * reconexão. 1001/1012: janela de 0-15s com jitter. 4429: 5min. 4401: 30min.
     * Lido uma vez no próximo schedule e zerado em seguida.
     */
    private var serverRequestedDelayMs: Long = 0L

    @Synchronized
    private fun rememberServerCloseCode(code: Int) {
        serverRequestedDelayMs = when (code) {
            // Random between 0 and 15000ms, redrawn on each call. Because onClosing and onClosed
            // both call this, the value from onClosed wins.
            1001, 1012 -> (Math.random() * 15_000).toLong()
            4429 -> 5 * 60_000L
            4401 -> 30 * 60_000L
            else -> serverRequestedDelayMs
        }
    }

    private fun scheduleReconnect() {
        if (isDisconnecting) return
        // A pending reconnect wins, so onFailure, onClosed and the heartbeat cannot stack timers.
        if (reconnectJob?.isActive == true) return
        // Mata qualquer socket anterior antes do novo abrir.
        socketGen++
        webSocket?.cancel()
        webSocket = null
        heartbeatJob?.cancel()
        heartbeatJob = null
        _connectionState = WebSocketState.RECONNECTING
        TelemetryCounters.wsDisconnected()
        // Conexão que durou >=60s prova estabilidade → zera backoff.
        val nowReal = android.os.SystemClock.elapsedRealtime()
        // Runs before the cap is computed, so the first retry after a session of 60s or more uses
        // the 2s cap.
        if (connectedAt > 0 && nowReal - connectedAt >= 60_000) reconnectAttempts = 0
        connectedAt = 0

        // cap = 2s × 2^attempt, teto 60s; atraso aleatório entre 500ms e cap
        val cap = 2_000L * (1L shl reconnectAttempts.coerceAtMost(5))
        val rawDelay = cap.coerceAtMost(maxReconnectDelay)
        // The random pick is raised to at least 500ms and then to any server-requested wait.
        // Example: cap 16000 and a 4429 close give 300000ms.
        var delay = maxOf((Math.random() * rawDelay).toLong().coerceAtLeast(500), serverRequestedDelayMs)
        // Consumed once, so a server-requested wait applies to one reconnect only.
        serverRequestedDelayMs = 0L

        reconnectAttempts++
        Log.i(TAG, "Reconnecting in ${delay}ms (attempt $reconnectAttempts)")
        reconnectJob = scope.launch {
            delay(delay)
            // connect() accepts the RECONNECTING state set above and opens the new socket.
            if (!isDisconnecting) connect()
        }
    }

    /**
     * Zero means no socket has opened since the last reconnect. elapsedRealtime is unaffected by
     * wall-clock changes.
     */
    private var connectedAt: Long = 0 // SystemClock.elapsedRealtime() do último open
    private var isDisconnecting = false

    /**
     * Inicia loop de heartbeat ativo — envia ping a cada 30s e verifica pong.
     * Se 3 pings consecutivos sem resposta, forca reconexao.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)

                if (_connectionState != WebSocketState.CONNECTED) break

                // Counted before sending. With silence from the server, pings go out at 30, 60 and
                // 90s, and the third triggers a reconnect without waiting for its reply.
                pendingPingCount++
                val ping = JSONObject().apply {
                    put("type", "ping")
                    put("ping_id", System.currentTimeMillis().toString())
                    put("timestamp", System.currentTimeMillis())
                }
                send(ping)

                if (pendingPingCount >= MAX_UNANSWERED_PINGS) {
                    Log.w(TAG,
                        "Zombie connection detected ($pendingPingCount unanswered pings). Forcing reconnect.")
                    // Bumping the generation makes the onFailure that cancel() produces on this
                    // socket a no-op.
                    socketGen++
                    webSocket?.cancel()
                    webSocket = null
                    _connectionState = WebSocketState.DISCONNECTED
                    pendingPingCount = 0
                    // scheduleReconnect cancels heartbeatJob, which is this coroutine; no
                    // suspension follows, so the break still runs.
                    scheduleReconnect()
                    break
                }
            }
        }
    }

    @Synchronized
    fun connect() {
        if (isDisconnecting) return
        // Outro caminho já abriu/está abrindo: um único socket por instância.
        if (_connectionState == WebSocketState.CONNECTING ||
            _connectionState == WebSocketState.CONNECTED) return
        // RECONNECTING: o timer de backoff venceu → conectar de verdade.
        heartbeatJob?.cancel()
        heartbeatJob = null
        webSocket?.cancel()
        webSocket = null
        _connectionState = WebSocketState.CONNECTING
        val baseUrl = "wss://ws.signage.example/ws?station_id=$stationId"
        var url = if (!token.isNullOrEmpty()) {
            // Encoded so characters such as '&' or '=' in the token cannot break the query string.
            val encoded = java.net.URLEncoder.encode(token, "UTF-8")
            "$baseUrl&token=$encoded"
        } else baseUrl

        // Canal reserva: identifica-se ao servidor pelo parâmetro canal.
        if (reserva) url += "&canal=reserva"

        val request = Request.Builder().url(url).build()

        if (reserva) {
            Log.i(TAG, "Connecting to $baseUrl (canal de reserva)")
        } else {
            Log.i(TAG, "Connecting to $baseUrl")
        }

        // Every later connect, scheduleReconnect, zombie detection or disconnect bumps socketGen,
        // turning this listener's callbacks into no-ops.
        val myGen = ++socketGen
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A socket that opens after being superseded is cancelled so it does not stay open
                // untracked.
                if (myGen != socketGen) {
                    // superseded antes de abrir
                    webSocket.cancel(); return
                }
                Log.i(TAG, "Connected")
                _connectionState = WebSocketState.CONNECTED
                connectedAt = android.os.SystemClock.elapsedRealtime()
                pendingPingCount = 0
                startHeartbeat()  // heartbeat ativo detecta zumbis
                TelemetryCounters.wsConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (myGen != socketGen) return  // quem escuta agora é o socket novo
                handleMessage(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (myGen != socketGen) return  // falha de socket antigo não derruba
                                                // nem reagenda o socket atual
                _connectionState = WebSocketState.DISCONNECTED
                if (isDisconnecting) return
                Log.e(TAG, "Failure: ${t.message}")
                // An HTTP 429 on the handshake gets the same 5 minute wait as close code 4429.
                if (response != null && response.code == 429) {
                    serverRequestedDelayMs = 5 * 60_000L
                }
                scheduleReconnect()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (myGen != socketGen) return
                Log.i(TAG, "Closing: $code $reason")
                rememberServerCloseCode(code)  // código de fechamento dita a espera
                _connectionState = WebSocketState.DISCONNECTED
                // Completes the close handshake with 1000; the reconnect is scheduled from
                // onClosed, not here.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (myGen != socketGen) return
                Log.i(TAG, "Closed: $code - $reason")
                rememberServerCloseCode(code)  // ver onClosing
                _connectionState = WebSocketState.DISCONNECTED
                // Reconexão automática com exponential backoff + jitter
                // Não reconecta se a desconexão foi intencional (app fechando)
                if (!isDisconnecting) {
                    Log.w(TAG, "Conexão fechada pelo servidor — agendando reconexão")
                    scheduleReconnect()
                }
            }
        })
    }

    /**
     * Desconecta intencionalmente.
     * Seta isDisconnecting=true para não disparar reconexão automática.
     */
    fun disconnect() {
        // isDisconnecting is never set back to false, so after this call connect() returns
        // immediately and a pending reconnect timer skips connect().
        isDisconnecting = true
        // The generation bump also makes the onClosing/onClosed caused by the close below no-ops.
        socketGen++  // mata já os callbacks deste e dos anteriores
        heartbeatJob?.cancel()
        heartbeatJob = null
        _connectionState = WebSocketState.DISCONNECTED
        webSocket?.close(1000, "App closing")
        webSocket = null
    }

    /**
     * Requires a live socket reference as well as the CONNECTED state.
     */
    val isConnected: Boolean
        get() = _connectionState == WebSocketState.CONNECTED && webSocket != null

    /**
     * Returns false without queuing when not CONNECTED; OkHttp's send also returns false when its
     * outgoing buffer is full or the socket is closing.
     */
    fun send(message: String): Boolean {
        var enviado = false
        try {
            val ws = webSocket
            if (ws != null && _connectionState == WebSocketState.CONNECTED) {
                val sent = ws.send(message)
                if (!sent) Log.w(TAG, "Failed to send message (buffer full)")
                enviado = sent
            } else {
                Log.w(TAG, "Cannot send: WebSocket not connected (state: $_connectionState)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending message: ${e.message}")
        }
        return enviado
    }

    fun send(json: JSONObject): Boolean = send(json.toString())

    fun getConnectionState(): WebSocketState = _connectionState

    companion object {
        private const val TAG = "WebSocket"

        /** Todas as instâncias Canal Principal vivas do processo (WeakHashSet: a GC
         *  as remove quando não há mais referências). */
        private val principais: MutableSet<WebSocketManager> =
            java.util.Collections.newSetFromMap(java.util.WeakHashMap<WebSocketManager, Boolean>())

        /** true se algum Canal Principal vivo está conectado. */
        fun algumPrincipalConectado(): Boolean {
            synchronized(principais) {
                return principais.any { ws -> ws.isConnected }
            }
        }

        // Dedup de comandos entre canais (ver handleCommand): id → canalId de quem
        // processou PRIMEIRO. Guarda as 200 entradas mais recentes.
        private val processedCommands = object : java.util.LinkedHashMap<String, Int>(64, 0.75f, true) {
            // Built with accessOrder = true, so the get during dedup also refreshes an entry. The
            // least recently touched id is dropped when the 201st is added, and a command id that
            // has aged out would run again.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?) =
                size > 200
        }
    }
}
