package com.selronix.player.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import app.state.AppState
import app.state.StateMachine
import com.google.gson.JsonParser
import com.selronix.player.monitoring.TelemetryCounters
import com.selronix.player.sync.api.AccessRequest
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.TelemetryAccess
import com.selronix.player.sync.api.TelemetryRequest
import app.autostart.AutoStartHelper
import app.autostart.LocationFileUpdater
import app.autostart.PreferencesManager
import app.autostart.RemoteFlags
import app.autostart.TimeZoneSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HeartbeatManager(private val context: Context) {

    private val api = ApiClient.api
    private val prefs = PreferencesManager(context)
    private val deviceInfoManager = DeviceInfoManager(context)

    private fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        // Checks only the INTERNET capability, not whether the network was validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Detecta o transporte de rede ativo (ethernet / wifi / celular / nenhum)
     * pra mandar no health do telemetry.php.
     */
    private fun networkType(): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
            // Checks transports in this order, so a network reporting both ethernet and wifi is
            // reported as ethernet.
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
        } catch (e: Exception) { "unknown" }
    }

    /**
     * Envio via telemetry.php (telemetria enriquecida). Tambem aplica o
     * bloqueio remoto de estacao/pagamento.
     *
     * @return true  = server aceitou (telemetria ativa, NAO chama access.php)
     *         false = erro transitorio (NAO bloqueia, NAO vira legado)
     *         null  = telemetry.php ausente (404) -> marca legado
     */
    private suspend fun sendTelemetry(token: String): Boolean? {
        val health = try {
            val fromApp = healthProvider?.invoke() ?: "{}"
            // The provider must return a JSON object. Any other JSON makes asJsonObject throw, and
            // health is then sent as null.
            val obj = JsonParser().parse(fromApp).asJsonObject
            // The WebSocket counters are drained here, before the request is made, so each send
            // attempt reports them once.
            val (wsConnects, wsDrops) = TelemetryCounters.drainWs()
            obj.addProperty("ws_connects", wsConnects)
            obj.addProperty("ws_drops", wsDrops)
            obj.addProperty("ws_connected", TelemetryCounters.wsConnectedNow)
            // Disco: mede a particao onde ficam os arquivos do app.
            try {
                val sf = StatFs(context.filesDir.absolutePath)
                // Converts bytes to whole MiB with truncation, e.g. 5368709120 / 1048576 = 5120.
                obj.addProperty("free_disk_mb", sf.availableBytes / (1024L * 1024L))
                obj.addProperty("total_disk_mb", sf.totalBytes / (1024L * 1024L))
            } catch (e: Exception) {}
            obj.addProperty("net", networkType())
            // Desvio do relogio em segundos.
            val skewS = try { ScreenSync.clockSkewVsDeviceMs()?.div(1000) } catch (e: Exception) { null }
            obj.addProperty("clock_skew_s", skewS)
            obj.addProperty("tz", TimeZoneSource.resolvedTimeZone().id)
            obj
        } catch (e: Exception) {
            Log.w("Heartbeat", "health snapshot falhou: ${e.message}")
            null
        }
        // Status do autostart, chave "autostart" dentro do health (so quando
        // o snapshot acima deu certo).
        if (health != null) {
            try {
                val auto = AutoStartHelper.buildStatusJson(context)
                health.add("autostart", JsonParser().parse(auto.toString()))
            } catch (e: Exception) {}
        }
        // elapsedRealtime is monotonic, so the round-trip time t2 - t1 passed to onServerTime is
        // not affected by wall-clock changes.
        val t1 = SystemClock.elapsedRealtime()
        val resp = api.telemetry(
            TelemetryRequest(
                token = token,
                appVersion = "2.7.3",
                heartbeat = health,
                access = TelemetryAccess(deviceInfoManager.buildDeviceInfoMap()),
            )
        )
        val t2 = SystemClock.elapsedRealtime()
        // The 404 check must come before the isSuccessful check. Otherwise a missing endpoint
        // would be handled as a transient error and the heartbeat would never switch to the legacy
        // path.
        if (resp.code() == 404) {
            Log.w("Heartbeat", "telemetry.php ausente no servidor — usando access.php")
            useLegacy = true
            telemetryActive = false
            return null // sinaliza fallback (nao ativo nem bloqueia)
        }
        val body = resp.body()
        if (!resp.isSuccessful || body == null) {
            Log.w("Heartbeat", "telemetry.php HTTP ${resp.code()}")
            return false // erro transitorio: nao bloqueia, nao legado
        }

        // A non-404 error leaves telemetryActive unchanged. Only success sets it to true and only
        // a 404 sets it to false.
        telemetryActive = true
        ScreenSync.onServerTime(body.serverTimeMs, t2 - t1)

        RemoteFlags.updateFromRemote(body.flags)

        val city = body.data?.city
        val state = body.data?.state
        if (!city.isNullOrEmpty() && !state.isNullOrEmpty()) {
            LocationFileUpdater.updateLocationFile(context, city, state)
            LocationFileUpdater.createLocationSubfile(context, city, state)
        }

        // Only an explicit false blocks. A missing (null) stationEnabled or paymentStatus counts
        // as allowed.
        val allowed = body.stationEnabled != false && body.paymentStatus != false
        if (!allowed) {
            val msg = body.message ?: "Acesso bloqueado pelo servidor"
            Log.w("Heartbeat", "Blocking app: $msg")
            StateMachine.transitionTo(AppState.Blocked(msg))
        }
        return true
    }

    /**
     * Consulta o access.php sem efeito colateral. Retorna true/false conforme
     * estacao e pagamento, ou null quando offline, sem token ou em erro.
     */
    suspend fun checkAccessAllowed(): Boolean? {
        if (!isOnline(context)) return null
        val token = prefs.getToken() ?: return null

        val now = Date()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentLocalTime = sdf.format(now)
        // The GMT field is the local wall time plus 300000 ms (5 minutes), formatted in the
        // default time zone.
        val currentGmtTime = sdf.format(Date(now.time + 300000L))

        return try {
            val deviceInfo = deviceInfoManager.buildDeviceInfoMap()
            val resp = api.access(
                AccessRequest(
                    token = token,
                    localTime = currentLocalTime,
                    timeMachineClockInput = currentLocalTime,
                    gmtTimeClockInput = currentGmtTime,
                    deviceInfo = deviceInfo,
                    responseMessageEnabled = "1"
                )
            )
            if (resp.isSuccessful && resp.body() != null) {
                val body = resp.body()!!
                // A null field defaults to allowed, matching the blocking rule in sendHeartbeat.
                // This method has no side effects: no clock sync, no location update and no state
                // transition.
                val stationEnabled = body.stationEnabled ?: true
                val paymentStatus = body.paymentStatus ?: true
                stationEnabled && paymentStatus
            } else {
                Log.w("Heartbeat", "checkAccessAllowed: access.php HTTP ${resp.code()}")
                null
            }
        } catch (e: Exception) {
            Log.w("Heartbeat", "checkAccessAllowed exception: ${e.message}")
            null
        }
    }

    suspend fun sendHeartbeat(): Boolean {
        if (!isOnline(context)) {
            return false
        }

        // Only keep user's access active while they are playing
        if (!StateMachine.isPlaybackActive) {
            Log.d("Heartbeat", "Skipping heartbeat: Not playing (State: ${StateMachine.state.value})")
            return false
        }

        val token = prefs.getToken() ?: return false

        // Telemetria enriquecida (telemetry.php). Cai no access.php so quando
        // o telemetry.php nao existe (null = 404); false = erro transitorio,
        // sem reenviar pelo access.php neste ciclo.
        if (!useLegacy) {
            // An exception from the telemetry call ends this cycle with false. It does not fall
            // back to access.php.
            val ok = try { sendTelemetry(token) } catch (e: Exception) {
                Log.w("Heartbeat", "telemetry.php exception: ${e.message}")
                return false
            }
            // A null result means telemetry.php answered 404, so the same cycle falls through to
            // access.php. A false result is returned as is, with no access.php retry.
            if (ok != null) return ok
        }

        // --- access.php (gate de acesso + bloqueio remoto + clock sync) -
        val now = Date()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        val currentLocalTime = sdf.format(now)

        // Same offset as in checkAccessAllowed: local time plus 300000 ms (5 minutes).
        val currentGmtTime = sdf.format(Date(now.time + 300000L))

        return try {
            val t1 = SystemClock.elapsedRealtime()
            val deviceInfo = deviceInfoManager.buildDeviceInfoMap()
            val response = api.access(
                AccessRequest(
                    token = token,
                    localTime = currentLocalTime,
                    timeMachineClockInput = currentLocalTime,
                    gmtTimeClockInput = currentGmtTime,
                    deviceInfo = deviceInfo,
                    responseMessageEnabled = "1"
                )
            )
            val t2 = SystemClock.elapsedRealtime()

            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!

                // Update local clock synchronization
                ScreenSync.onServerTime(body.serverTimeMs, t2 - t1)

                val city = body.data?.city
                val state = body.data?.state
                if (!city.isNullOrEmpty() && !state.isNullOrEmpty()) {
                    LocationFileUpdater.updateLocationFile(context, city, state)
                    LocationFileUpdater.createLocationSubfile(context, city, state)
                }

                // Block app if station is disabled or payment is missing
                val allowed = (body.stationEnabled != false) && (body.paymentStatus != false)
                if (!allowed) {
                    val msg = body.message ?: "Acesso bloqueado pelo servidor"
                    Log.w("Heartbeat", "Blocking app: $msg")

                    StateMachine.transitionTo(AppState.Blocked(msg))
                }
                true
            } else {
                Log.w("Heartbeat", "access.php failed: ${response.code()}")
                false
            }
        } catch (e: Exception) {
            Log.w("Heartbeat", "access.php exception: ${e.message}")
            false
        }
    }

    companion object {
        /**
         * Fornecedor da telemetria de saude local (JSON object). Lido uma
         * vez por envio.
         */
        @Volatile
        var healthProvider: (() -> String)? = null

        /** true enquanto o servidor confirma o telemetry.php; volta a false
         *  quando ele responde 404. */
        @Volatile
        var telemetryActive: Boolean = false
            /**
             * Only this class sets the flag; other code can read it but not write it.
             */
            private set

        /** true quando o servidor NAO tem o telemetry.php (HTTP 404): o
         *  heartbeat passa a usar o access.php. */
        @Volatile
        var useLegacy: Boolean = false
    }
}
