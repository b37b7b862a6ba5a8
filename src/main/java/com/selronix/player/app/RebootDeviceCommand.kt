package com.selronix.player.app

import android.content.Context
import android.os.PowerManager
import android.util.Log
import app.autostart.DeviceOwnerHelper

/**
 * Reboot do aparelho (reboot_device).
 * Tenta via DeviceOwnerHelper; senão PowerManager.reboot(null)
 * (SecurityException capturada quando sem privilégio) e
 * fallback `su reboot`.
 */
class RebootDeviceCommand(
    private val activity: PlayerActivity
) : (() -> Unit) {

    override fun invoke() {
        Log.i("PlayerActivity", "reboot_device: tentando reboot")
        // Tenta o reboot via Device Owner; se não conseguir, usa o PowerManager.
        if (!DeviceOwnerHelper.rebootDevice(activity, "comando reboot_device")) {
            try {
                val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Needs system reboot privilege; without it the SecurityException leads to the su
                // attempt below.
                pm.reboot(null)
            } catch (e: SecurityException) {
                Log.w("PlayerActivity", "reboot bloqueado (sem privilegio): ${e.message}")
                try {
                    // Needs root. The process is not awaited, so invoke can return with no reboot;
                    // a su that cannot start is logged.
                    Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot"))
                } catch (e2: Exception) {
                    Log.e("PlayerActivity", "reboot via su falhou: ${e2.message}")
                }
            } catch (e: Exception) {
                // Other errors skip the su attempt.
                Log.e("PlayerActivity", "Erro no reboot: ${e.message}")
            }
        }
    }
}
