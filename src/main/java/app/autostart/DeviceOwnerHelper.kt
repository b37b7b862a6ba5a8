package app.autostart

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.receiver.PlayTVDeviceAdminReceiver

/**
 * Gerencia o status de Device Owner do app.
 * Fornece um método para reiniciar o aparelho via Device Owner, caso permitido.
 */
object DeviceOwnerHelper {

    /**
     * Verifica se o app é Device Owner.
     */
    fun isDeviceOwner(context: Context): Boolean {
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
                    // A missing service falls through to false instead of throwing.
                    as? DevicePolicyManager ?: return false
            dpm.isDeviceOwnerApp(context.packageName)
        } catch (e: Exception) {
            Log.w("DeviceOwnerHelper", "isDeviceOwner falhou: ${e.message}")
            false
        }
    }

    /**
     * Reinicia o aparelho via Device Owner (API ≥ 24).
     * Registra o motivo no sistema de monitoramento antes de reiniciar.
     */
    fun rebootDevice(context: Context, reason: String): Boolean {
        // DevicePolicyManager.reboot exists only from API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
                    as? DevicePolicyManager ?: return false
            // reboot is allowed only for the device owner. Checking first gives false instead of
            // an exception.
            if (!dpm.isDeviceOwnerApp(context.packageName)) return false
            val admin = ComponentName(context, PlayTVDeviceAdminReceiver::class.java)
            try {
                // Logged before rebooting because the process stops afterwards. A logging failure
                // does not block the reboot.
                RemoteLogger.log("warning", "device_owner",
                    "REBOOT do aparelho via Device Owner: $reason")
            } catch (_: Exception) {}
            // DevicePolicyManager.reboot() requer API 24
            @Suppress("NewApi")
            dpm.reboot(admin)
            // True means the reboot was requested, not that it completed.
            true
        } catch (e: Exception) {
            Log.w("DeviceOwnerHelper", "Reboot via Device Owner falhou: ${e.message}")
            false
        }
    }
}
