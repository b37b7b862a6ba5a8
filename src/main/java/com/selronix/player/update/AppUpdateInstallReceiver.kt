/*
 * Handles the status broadcast that the system PackageInstaller sends for an app update session. A
 * pending-user-action status marks the update as installing in UpdateInstallTracker and opens the
 * system confirmation screen. Success is only logged, and the mark is left as it is. Any other
 * status clears the mark and reports a readable reason. Every branch reports to RemoteLogger under
 * the ota category.
 */
package com.selronix.player.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import installstate.UpdateInstallTracker

/**
 * Resultado do instalador do sistema (PackageInstaller).
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The default is PackageInstaller.STATUS_PENDING_USER_ACTION, so an intent without a
        // status extra also takes the confirmation path.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Confirmação manual na tela (Instalar).
            UpdateInstallTracker.markUpdateInstalling(context)
            @Suppress("DEPRECATION")
            val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // The receiver context is not an Activity, so launching an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            confirmIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // With a null confirmIntent nothing is launched, yet the installing mark stays and
                // the waiting message is still logged.
                if (confirmIntent != null) context.startActivity(confirmIntent)
                RemoteLogger.log(
                    "info", "ota",
                    "Atualização: aguardando confirmação na tela (Instalar)"
                )
            } catch (t: Throwable) {
                // The confirmation screen could not be opened, so the installing mark set above is
                // undone before the error is logged.
                UpdateInstallTracker.clearUpdateInstalling(context)
                RemoteLogger.log(
                    "error", "ota",
                    "Atualização: aparelho não abriu a tela de instalação " +
                        "(${t.javaClass.simpleName}) — instale pelo download"
                )
            }
            // This return keeps the pending status out of the failure branch below, which would
            // clear the mark that was just set.
            return
        }

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Install OK")
                RemoteLogger.log("info", "ota", "Atualização instalada com sucesso")
                return
            }
            else -> {
                Log.w(TAG, "Install status=$status msg=$msg")
                UpdateInstallTracker.clearUpdateInstalling(context)
                // The hint turns known failure codes into Portuguese text, and unknown codes fall
                // back to showing the raw status number.
                val hint = when (status) {
                    PackageInstaller.STATUS_FAILURE_BLOCKED ->
                        "bloqueada pelo aparelho (permitir fontes desconhecidas para o app)"
                    PackageInstaller.STATUS_FAILURE_ABORTED ->
                        "cancelada na tela do aparelho"
                    PackageInstaller.STATUS_FAILURE_CONFLICT ->
                        "conflito com a versão instalada (assinatura/pacote)"
                    PackageInstaller.STATUS_FAILURE_STORAGE ->
                        "sem espaço de armazenamento"
                    PackageInstaller.STATUS_FAILURE_INVALID ->
                        "APK inválido"
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                        "APK incompatível com o aparelho"
                    else -> "falhou (status $status)"
                }
                // An aborted install is logged as a warning and every other failure as an error.
                // For example, STATUS_FAILURE_STORAGE with msg "x" logs "Atualização sem espaço de
                // armazenamento: x", while a null or blank msg adds no suffix.
                RemoteLogger.log(
                    if (status == PackageInstaller.STATUS_FAILURE_ABORTED) "warning" else "error",
                    "ota",
                    "Atualização $hint${msg?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}"
                )
            }
        }
    }

    companion object {
        private const val TAG = "AppUpdateInstall"
    }
}
