package app.autostart

import android.app.Activity
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger

/**
 * Brilho da janela do player (0-100%, já validado pelos chamadores), aplicado na thread UI:
 * pelo agendamento (BrightnessScheduler) ou pelo push set_brightness do painel.
 */
object ScreenBrightness {

    private const val TAG = "ScreenBrightness"

    fun applyBrightness(activity: Activity, percent: Int, fromSchedule: Boolean) {
        val value = percent / 100f
        activity.runOnUiThread {
            try {
                val window = activity.window
                val lp = window.attributes
                lp.screenBrightness = value
                window.attributes = lp
                Log.d(TAG, "Brilho aplicado: $percent% (${if (fromSchedule) "agendamento" else "painel"})")
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao aplicar brilho: ${e.message}")
            }
        }
    }

    /** Push do painel: aplica já e registra no log remoto. */
    fun setBrightnessAndNotify(activity: Activity, percent: Int) {
        applyBrightness(activity, percent, false)
        RemoteLogger.log("info", "brightness", "Brilho ajustado pelo painel: $percent%")
    }
}
