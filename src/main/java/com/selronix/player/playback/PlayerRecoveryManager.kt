package com.selronix.player.playback

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import com.selronix.player.app.SplashActivity
import com.selronix.player.monitoring.RemoteLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Recuperação em níveis após um travamento apontado pelo [PlaybackWatchdog]:
 *  1. recarrega o item atual e confirma o primeiro quadro;
 *  2. tenta de novo (após [retryDelayMs]);
 *  3. reinicia o app ([onRestart] + [forceRestart]).
 * [onRecovered] recebe o nível que resolveu.
 */
class PlayerRecoveryManager(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val reload: suspend () -> Boolean,
    private val firstFrameCheck: () -> Boolean,
    private val retryReload: suspend () -> Boolean,
    private val retryFirstFrameCheck: () -> Boolean,
    private val onRestart: () -> Unit,
    private val onRecovered: (Int) -> Unit,
    private val confirmDelayMs: Long = 5_000L,
    private val retryDelayMs: Long = 3_000L,
) {
    @Volatile
    var isRecovering: Boolean = false
        private set

    /** Começa a escalada; ignorado se uma já está em andamento. */
    fun recover(reason: String) {
        if (isRecovering) return
        isRecovering = true
        Log.w(TAG, "🛠️ Recuperação iniciada: $reason")
        RemoteLogger.log("warning", "recovery", "Travamento detectado: $reason")
        scope.launch(Dispatchers.Main) {
            try {
                escalate(reason)
            } finally {
                isRecovering = false
            }
        }
    }

    private suspend fun escalate(reason: String) {
        // Nível 1 — recarregar o item atual.
        if (attempt(1, reload, firstFrameCheck)) return
        delay(retryDelayMs)
        // Nível 2 — nova tentativa.
        if (attempt(2, retryReload, retryFirstFrameCheck)) return
        // Nível 3 — reinício do app.
        Log.e(TAG, "Níveis 1 e 2 falharam; reiniciando o app")
        onRestart()
        forceRestart("recovery nível 3: $reason")
    }

    private suspend fun attempt(level: Int, reloadStep: suspend () -> Boolean, check: () -> Boolean): Boolean {
        Log.w(TAG, "Recuperação nível $level")
        val reloaded = try {
            reloadStep()
        } catch (e: Exception) {
            Log.w(TAG, "Nível $level: reload falhou: ${e.message}")
            false
        }
        if (!reloaded) return false
        delay(confirmDelayMs)
        if (!check()) return false
        onRecovered(level)
        return true
    }

    /**
     * Reinício completo: agenda a reabertura pela SplashActivity e encerra o processo.
     */
    fun forceRestart(reason: String) {
        Log.w(TAG, "🔄 Reiniciando o app: $reason")
        RemoteLogger.log("warning", "recovery", "Reinício do app: $reason")
        val intent = Intent(activity, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val pending = PendingIntent.getActivity(
            activity, RESTART_REQUEST_CODE, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        )
        val alarm = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY_MS, pending)
        activity.finishAffinity()
        Process.killProcess(Process.myPid())
    }

    companion object {
        private const val TAG = "PlayerRecoveryManager"
        private const val RESTART_REQUEST_CODE = 7401
        private const val RESTART_DELAY_MS = 1_500L
    }
}
