package app.autostart

import android.content.Context
import android.content.SharedPreferences

/**
 * Estado de auto-start e de "atualização instalando", no SharedPreferences "app_prefs".
 * Também acessível como PreferencesManager.updateHelper e installstate.UpdateInstallTracker.
 */
object UpdateHelper {
    private const val PREFS = "app_prefs"
    private const val KEY_AUTO_START = "auto_start_enabled"
    private const val KEY_UPDATE_INSTALLING = "update_installing"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Ligado por padrão; só o painel (set_auto_start) desliga. */
    fun isAutoStartEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_START, true)

    fun setAutoStartEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_START, enabled).apply()
    }

    /** Marca que uma instalação OTA começou (o processo pode morrer a seguir: grava já). */
    fun markUpdateInstalling(context: Context) {
        prefs(context).edit().putBoolean(KEY_UPDATE_INSTALLING, true).commit()
    }

    fun clearUpdateInstalling(context: Context) {
        prefs(context).edit().remove(KEY_UPDATE_INSTALLING).apply()
    }
}
