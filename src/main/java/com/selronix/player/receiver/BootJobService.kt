/*
 * Runs a periodic background job that reopens the player when it is not running while the device
 * is on, and also provides helpers to schedule that job and report earlier process exits. The
 * scheduler calls onStartJob. It checks KeepAliveService.isRunning, the auto-start preference and
 * the maintenance window, then opens SplashActivity, starts the service on older Android versions
 * and sends a warning to RemoteLogger. scheduleFallbackJob registers the job only once.
 * logRecentExits reads the system's exit history and uses SharedPreferences to remember which
 * exits it has already sent.
 */
package com.selronix.player.receiver

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.autostart.AutoStartHelper
import app.autostart.MaintenanceWindow
import app.autostart.PreferencesManager
import com.selronix.player.app.SplashActivity
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.service.KeepAliveService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Job periodico de reserva: abre o player quando ele nao esta no ar com o
 * aparelho ligado.
 */
class BootJobService : JobService() {

    /**
     * The three early returns skip the job while the player is up, auto-start is off or
     * maintenance is suppressing it. Each step has its own try so that a failure to open the
     * screen does not stop the service start or the log entry. Every path returns false, so the
     * job never holds a running slot and no jobFinished call is needed.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        val ctx = applicationContext
        try {
            if (KeepAliveService.isRunning) return false
            if (!PreferencesManager.isAutoStartEnabled(ctx)) return false
            if (MaintenanceWindow.isSuppressed(ctx)) return false
            // Quanto tempo o aparelho esta ligado.
            val sinceBoot = SystemClock.elapsedRealtime()

            // 1) Abre a tela.
            val openOk = try {
                // An activity started from the application context needs FLAG_ACTIVITY_NEW_TASK,
                // or the platform throws and openOk becomes false.
                ctx.startActivity(Intent(ctx, SplashActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (e: Exception) {
                Log.w(TAG, "abrir tela: ${e.message}")
                false
            }

            // 2) Sobe o servico apenas abaixo do Android 12.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                try {
                    val it = Intent(ctx, KeepAliveService::class.java)
                        .setAction("com.selronix.player.ACTION_BOOT_START")
                    // From Android 8 onward a background start has to go through
                    // startForegroundService, and the service must then promote itself to the
                    // foreground in time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(it)
                    } else {
                        ctx.startService(it)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "servico: ${e.message}")
                }
            }

            // Registra a abertura de reserva no log remoto.
            runCatching {
                // RemoteLogger is initialised before every log call here. runCatching discards any
                // failure so that logging cannot break the job. The minutes use integer division,
                // so a sinceBoot of 125000 ms is reported as 2min.
                RemoteLogger.init(ctx,
                    PreferencesManager(ctx))
                RemoteLogger.log(
                    "warning",
                    "boot",
                    "Abertura de reserva: player fora do ar com o aparelho ligado " +
                        "ha ${sinceBoot / 60000}min (o aviso de boot nao chegou); abrindo pelo " +
                        "agendamento | sobreposicao=${AutoStartHelper.canDrawOverlays(ctx)}",
                    "{\"since_boot_ms\":$sinceBoot,\"pedido_ok\":$openOk," +
                        "\"device\":\"${Build.MANUFACTURER} ${Build.MODEL}\"," +
                        "\"api\":${Build.VERSION.SDK_INT}}"
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "onStartJob: ${e.message}")
        }
        // false = o job terminou aqui mesmo.
        return false
    }

    /**
     * Because onStartJob always returns false, this is normally not reached; false asks for no
     * retry of this run, and the periodic schedule goes on.
     */
    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        /** id do job de reserva. */
        private const val JOB_ID = 73011
        private const val TAG = "BootJobService"

        /** Ultimas saidas ja registradas, para nao repetir a mesma entrada. */
        private const val PREF_EXITS = "boot_job"
        /**
         * Stores the timestamp of the newest exit already logged; only exits later than this are
         * sent.
         */
        private const val KEY_ULTIMA_SAIDA = "ultima_saida_ts"

        /**
         * Registra no log remoto as saidas anteriores do processo que ainda nao
         * foram registradas.
         */
        fun logRecentExits(context: Context) {
            // getHistoricalProcessExitReasons exists only from Android 11, so older versions log
            // nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
            try {
                val am = context.getSystemService(ActivityManager::class.java) ?: return
                val prefs = context.getSharedPreferences(PREF_EXITS, Context.MODE_PRIVATE)
                // On the first run the default of 0 lets every returned exit through.
                val ultima = prefs.getLong(KEY_ULTIMA_SAIDA, 0L)
                // A pid of 0 asks for exits of all processes of the package, capped at the 12 most
                // recent.
                val saidas = am.getHistoricalProcessExitReasons(context.packageName, 0, 12)
                    .filter { it.timestamp > ultima }
                    // Processos isolados nao entram no registro.
                    .filter { !(it.description ?: "").contains("isolated not needed", ignoreCase = true) }
                    .sortedBy { it.timestamp }
                // When nothing is new, the call returns before init, logging or any preference
                // write.
                if (saidas.isEmpty()) return
                RemoteLogger.init(context.applicationContext, PreferencesManager(context))
                // Times are formatted in the device's default time zone; the Locale only fixes the
                // digits.
                val fmt = SimpleDateFormat("dd/MM HH:mm:ss", Locale.US)
                saidas.forEach { saida ->
                    val motivo = describeExitReason(saida.reason)
                    val quando = fmt.format(Date(saida.timestamp))
                    // Parada forcada ou pedida pelo usuario vira aviso.
                    val level = if (saida.reason == ApplicationExitInfo.REASON_USER_REQUESTED || saida.reason == ApplicationExitInfo.REASON_USER_STOPPED) "warning" else "info"
                    RemoteLogger.log(level, "boot",
                        "Saida anterior do app: $motivo em $quando" +
                            (saida.description?.let { " ($it)" } ?: ""),
                        "{\"reason\":${saida.reason},\"status\":${saida.status}," +
                            "\"importance\":${saida.importance},\"ts\":${saida.timestamp}}")
                }
                // The list is sorted by timestamp, so last() is the newest exit. The write happens
                // only after the loop; an exception partway through saves nothing, and the same
                // exits are sent again next time.
                prefs.edit().putLong(KEY_ULTIMA_SAIDA, saidas.last().timestamp).apply()
            } catch (e: Exception) {
                Log.w(TAG, "registrarUltimasSaidas: ${e.message}")
            }
        }

        /**
         * Turns an ApplicationExitInfo reason code into a Portuguese label for the log; an
         * unmapped code such as 99 becomes "motivo 99". The two package-change codes share one
         * label.
         */
        fun describeExitReason(reason: Int): String = when (reason) {
            ApplicationExitInfo.REASON_EXIT_SELF -> "saiu sozinho"
            ApplicationExitInfo.REASON_SIGNALED -> "encerrado por sinal"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "falta de memoria"
            ApplicationExitInfo.REASON_CRASH -> "travou (crash)"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "travou (crash nativo)"
            ApplicationExitInfo.REASON_ANR -> "nao respondeu (ANR)"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "falha ao iniciar"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permissao alterada"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "uso excessivo de recursos"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "PARADA FORCADA (forcar parada ou limpeza do sistema)"
            ApplicationExitInfo.REASON_USER_STOPPED -> "parado (usuario parado)"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependencia encerrou"
            ApplicationExitInfo.REASON_OTHER -> "outro motivo do sistema"
            ApplicationExitInfo.REASON_FREEZER -> "congelado pelo sistema"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "app atualizado ou alterado"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "app atualizado ou alterado"
            else -> "motivo $reason"
        }

        /**
         * Agenda o job periodico de reserva, se ainda nao estiver agendado.
         */
        fun scheduleFallbackJob(context: Context) {
            try {
                // If the service is missing or is not a JobScheduler, the safe cast yields null
                // and scheduling is skipped.
                val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
                    ?: return
                // Ja existe? Nao mexemos.
                if (scheduler.allPendingJobs.any { it.id == JOB_ID }) return
                // The period is 900000 ms (15 minutes). setPersisted keeps the job across reboots,
                // which requires the boot-completed permission; without it the build throws and
                // the catch logs it.
                val job = JobInfo.Builder(JOB_ID, ComponentName(context, BootJobService::class.java))
                    .setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)
                    .build()
                // r is JobScheduler.RESULT_SUCCESS or RESULT_FAILURE and is only logged, never
                // acted on.
                val r = scheduler.schedule(job)
                Log.i(TAG, "job de reserva agendado (r=$r)")
            } catch (e: Exception) {
                Log.w(TAG, "agendar: ${e.message}")
            }
        }
    }
}
