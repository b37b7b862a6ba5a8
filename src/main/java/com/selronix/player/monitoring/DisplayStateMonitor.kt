package com.selronix.player.monitoring

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Display
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Detector de TV/monitor ligado/desligado, via sinal de display.
 *
 * ## Como detecta
 * - **DisplayManager.DisplayListener** no display padrão: quando o estado
 *   vem OFF/DOZE ou ON, basta.
 * - **Broadcasts de plataforma** `ACTION_SCREEN_OFF`/`ACTION_SCREEN_ON`.
 * - **HDMI_AUDIO_PLUG** (extra `EXTRA_AUDIO_PLUG_STATE` 0/1), ignorado nos primeiros
 *   [STICKY_IGNORE_WINDOW_MS] após o [start].
 * - **Poll do estado do display** a cada [pollIntervalMs].
 *
 * ## Debounce
 * O OFF só é CONFIRMADO depois de [offDebounceMs] contínuos; qualquer ON nesse
 * período cancela. O ON é imediato.
 *
 * Todos os callbacks saem na **main thread**.
 */
class DisplayStateMonitor(
    private val context: Context,
    private val offDebounceMs: Long = 10_000L,
    private val pollIntervalMs: Long = 60_000L
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var displayListener: DisplayManager.DisplayListener? = null
    private var receiver: BroadcastReceiver? = null
    private var pollJob: Job? = null
    private var displayManager: DisplayManager? = null

    enum class Signal { DISPLAY_STATE, SCREEN_BROADCAST, HDMI_PLUG }

    /** Sinal de OFF aguardando confirmação (debounce em andamento). */
    private var pendingOffSignal: Signal? = null

    private val confirmOffRunnable = Runnable { confirmOff() }

    /** Chamado (main thread) quando o desligamento é CONFIRMADO. */
    var onStandby: (() -> Unit)? = null

    /** Chamado (main thread) quando o display volta a ligar. */
    var onWake: (() -> Unit)? = null

    /** `true` entre uma confirmação de OFF e o próximo ON. Lido de qualquer thread. */
    @Volatile
    var isStandby: Boolean = false
        private set

    /** Qual sinal colocou em standby; o poll só acorda se foi [Signal.DISPLAY_STATE]. */
    private var standbyCause: Signal? = null
    private var startedAtMs = 0L

    /** Estado atual do display padrão. */
    private fun currentDisplayState(): Int = try {
        // Before start, or when the manager is missing, this yields UNKNOWN, which every caller
        // ignores.
        displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.state ?: Display.STATE_UNKNOWN
    } catch (_: Exception) {
        Display.STATE_UNKNOWN
    }

    private fun signalOff(signal: Signal) {
        mainHandler.post {
            // All debounce and standby state changes go through the main handler. This keeps
            // pendingOffSignal and standbyCause on one thread; isStandby is also volatile for
            // readers on other threads.
            if (isStandby) return@post
            // Já há uma contagem: não reinicia o debounce a cada novo sinal.
            if (pendingOffSignal != null) return@post
            pendingOffSignal = signal
            Log.w(TAG, "📺 Sinal de display OFF ($signal) — confirmando em ${offDebounceMs}ms")
            mainHandler.postDelayed(confirmOffRunnable, offDebounceMs)
        }
    }

    private fun confirmOff() {
        // A cleared pending signal means an ON or stop() won the race, so nothing is confirmed.
        val cause = pendingOffSignal ?: return
        pendingOffSignal = null
        if (isStandby) return
        isStandby = true
        standbyCause = cause
        Log.w(TAG, "📺 Display DESLIGADO confirmado ($cause) — entrando em standby")
        // The callback is wrapped so a throwing listener cannot leave isStandby set without a
        // cause, or break the handler loop.
        try { onStandby?.invoke() } catch (e: Exception) { Log.e(TAG, "onStandby falhou", e) }
    }

    private fun signalOn(signal: Signal) {
        mainHandler.post {
            // Voltou antes do debounce vencer: cancela o desligamento.
            if (pendingOffSignal != null) {
                Log.i(TAG, "📺 Sinal de display ON ($signal) durante debounce — desligamento cancelado")
                mainHandler.removeCallbacks(confirmOffRunnable)
                pendingOffSignal = null
            }
            // An ON with no confirmed standby only cancels the debounce; onWake fires only after a
            // confirmed OFF.
            if (!isStandby) return@post
            isStandby = false
            standbyCause = null
            Log.i(TAG, "📺 Display RELIGADO ($signal) — acordando do standby")
            try { onWake?.invoke() } catch (e: Exception) { Log.e(TAG, "onWake falhou", e) }
        }
    }

    fun start(scope: CoroutineScope) {
        // This is set before the receiver is registered, so the ignore window covers the sticky
        // replay.
        startedAtMs = SystemClock.elapsedRealtime()

        // 1) DisplayListener no display padrão.
        try {
            displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            val dm = displayManager
            if (dm != null) {
                val listener = object : DisplayManager.DisplayListener {
                    override fun onDisplayAdded(displayId: Int) {
                        if (displayId == Display.DEFAULT_DISPLAY) signalOn(Signal.DISPLAY_STATE)
                    }
                    override fun onDisplayRemoved(displayId: Int) {
                        if (displayId == Display.DEFAULT_DISPLAY) signalOff(Signal.DISPLAY_STATE)
                    }
                    override fun onDisplayChanged(displayId: Int) {
                        if (displayId != Display.DEFAULT_DISPLAY) return
                        when (currentDisplayState()) {
                            Display.STATE_OFF, Display.STATE_DOZE, Display.STATE_DOZE_SUSPEND ->
                                signalOff(Signal.DISPLAY_STATE)
                            Display.STATE_ON -> signalOn(Signal.DISPLAY_STATE)
                            // Demais estados (ex.: UNKNOWN) são ignorados.
                            else -> { }
                        }
                    }
                }
                // Passing mainHandler delivers display callbacks on the main thread, the same
                // thread as the posted state changes.
                dm.registerDisplayListener(listener, mainHandler)
                displayListener = listener
            }
        } catch (e: Exception) {
            Log.w(TAG, "DisplayListener indisponível: ${e.message}")
        }

        // 2) Broadcasts de display + HDMI. O HDMI só é honrado depois da janela inicial.
        try {
            val screenReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    when (intent?.action) {
                        Intent.ACTION_SCREEN_OFF -> signalOff(Signal.SCREEN_BROADCAST)
                        Intent.ACTION_SCREEN_ON -> signalOn(Signal.SCREEN_BROADCAST)
                        ACTION_HDMI_AUDIO_PLUG -> {
                            if (!intent.hasExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE)) return
                            // HDMI_AUDIO_PLUG is a sticky broadcast, so registerReceiver replays
                            // the last plug state right away. Dropping events in the first 3_000
                            // ms after start keeps that replay from counting as a fresh OFF or ON.
                            if (SystemClock.elapsedRealtime() - startedAtMs < STICKY_IGNORE_WINDOW_MS) return
                            // The -1 default and any state other than 0 or 1 match no branch and
                            // are ignored.
                            when (intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1)) {
                                0 -> signalOff(Signal.HDMI_PLUG)
                                1 -> signalOn(Signal.HDMI_PLUG)
                            }
                        }
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(ACTION_HDMI_AUDIO_PLUG)
            }
            context.registerReceiver(screenReceiver, filter)
            receiver = screenReceiver
        } catch (e: Exception) {
            Log.w(TAG, "Broadcasts de display indisponíveis: ${e.message}")
        }

        // 3) Poll periódico do estado do display.
        pollJob = scope.launch(Dispatchers.Main) {
            while (isActive) {
                // The delay runs before the first read, so the first check comes one full interval
                // after start, e.g. 60 s with the defaults.
                delay(pollIntervalMs)
                try {
                    when (currentDisplayState()) {
                        Display.STATE_OFF, Display.STATE_DOZE, Display.STATE_DOZE_SUSPEND ->
                            if (!isStandby) signalOff(Signal.DISPLAY_STATE)
                        // Only a standby caused by the display state can be ended by the poll. A
                        // standby from a screen broadcast or from HDMI waits for a matching ON
                        // signal, even if the display reads ON.
                        Display.STATE_ON -> if (isStandby && standbyCause == Signal.DISPLAY_STATE) {
                            signalOn(Signal.DISPLAY_STATE)
                        }
                        else -> { }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Poll de display falhou: ${e.message}")
                }
            }
        }
        Log.i(TAG, "📺 DisplayStateMonitor iniciado (debounce=${offDebounceMs}ms, poll=${pollIntervalMs}ms)")
    }

    fun stop() {
        // stop() clears only a pending OFF; isStandby and standbyCause keep their current values.
        mainHandler.removeCallbacks(confirmOffRunnable)
        pendingOffSignal = null
        pollJob?.cancel(); pollJob = null
        try { displayListener?.let { displayManager?.unregisterDisplayListener(it) } } catch (_: Exception) {}
        displayListener = null
        try { receiver?.let { context.unregisterReceiver(it) } } catch (_: Exception) {}
        receiver = null
    }

    companion object {
        private const val TAG = "DisplayStateMonitor"
        private const val STICKY_IGNORE_WINDOW_MS = 3_000L
        private const val ACTION_HDMI_AUDIO_PLUG = "android.media.action.HDMI_AUDIO_PLUG"
    }
}
