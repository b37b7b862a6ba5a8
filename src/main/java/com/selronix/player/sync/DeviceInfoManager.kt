package com.selronix.player.sync

import android.content.Context
import android.os.Build
import app.autostart.MacAddressProvider

/** Monta o device_info enviado no access.php, no telemetry.php e no login. */
class DeviceInfoManager(context: Context) {

    private val appContext = context.applicationContext

    fun buildDeviceInfoMap(): Map<String, Any> {
        val metrics = appContext.resources.displayMetrics
        return mapOf(
            "device_id" to MacAddressProvider.getDeviceId(appContext),
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "android_version" to Build.VERSION.RELEASE,
            "sdk_int" to Build.VERSION.SDK_INT,
            "app_version" to "2.7.3",
            "screen_width" to metrics.widthPixels,
            "screen_height" to metrics.heightPixels,
        )
    }
}
