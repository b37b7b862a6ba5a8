/*
 * Stores app settings as string key/value rows through a DAO, with suspend getters and setters for
 * fixed keys (token, station id, manifest version, formato, location) and for arbitrary keys. A
 * separate synchronous SharedPreferences file holds a boolean overlay flag that can be read
 * outside coroutines. Station id reads and writes are mirrored into StationIdProvider, which is
 * attached to the context when the manager is built. Auto-start state is delegated to
 * UpdateHelper.
 */
package com.selronix.player.util

import android.content.Context
import android.content.SharedPreferences
import app.autostart.UpdateHelper
import com.selronix.player.di.ServiceLocator
import com.selronix.player.persistence.AppPrefs
import config.StationIdProvider

class PreferencesManager(private val context: Context) {
    private val dao = ServiceLocator.provideDao(context)

    /**
     * Attaching in init means the provider is set up before any station id call can update it.
     */
    init { StationIdProvider.attach(context) }

    suspend fun getToken() = dao.getPref("auth_token")
    suspend fun setToken(token: String?) { dao.setPref(AppPrefs("auth_token", token)) }
    
    /**
     * Every read pushes the stored value, including null, into StationIdProvider.
     */
    suspend fun getStationId() = dao.getPref("station_id").also { StationIdProvider.update(it) }
    /**
     * The DAO write happens before the provider update, so the provider only changes after the
     * value is saved.
     */
    suspend fun setStationId(id: String?) { dao.setPref(AppPrefs("station_id", id)); StationIdProvider.update(id) }

    suspend fun getManifestVersion() = dao.getPref("manifest_version")
    suspend fun setManifestVersion(version: String?) { dao.setPref(AppPrefs("manifest_version", version)) }

    suspend fun getFormato() = dao.getPref("formato")
    suspend fun setFormato(formato: String?) { dao.setPref(AppPrefs("formato", formato)) }

    /**
     * A missing key or a stored null falls back to defaultValue.
     */
    suspend fun getString(key: String?, defaultValue: String = ""): String =
        dao.getPref(key) ?: defaultValue

    suspend fun saveString(key: String?, value: String?) {
        dao.setPref(AppPrefs(key, value))
    }

    /**
     * These three are aliases; setPref and putString both call saveString.
     */
    suspend fun getPrefOrDefault(key: String, default: String): String = getString(key, default)
    suspend fun setPref(key: String, value: String) = saveString(key, value)
    suspend fun putString(key: String, value: String) = saveString(key, value)

    suspend fun getLocationCity() = dao.getPref("location_city")
    suspend fun getLocationState() = dao.getPref("location_state")
    
    /**
     * Both keys are written even when null, but the location file is created only when city and
     * state are both non-null.
     */
    suspend fun saveLocation(city: String?, state: String?) {
        dao.setPref(AppPrefs("location_city", city))
        dao.setPref(AppPrefs("location_state", state))
        
        // Criar também arquivo de localização
        if (city != null && state != null) LocationFileManager.createLocationFile(context, city, state)
    }

    // Flags síncronas (SharedPreferences "app_prefs"), lidas fora de corrotinas.
    fun getAppPrefs(): SharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun setOverlayPermissionHandled(handled: Boolean) {
        getAppPrefs().edit().putBoolean("overlay_permission_handled", handled).apply()
    }

    /**
     * Returns false when the flag was never set.
     */
    fun isOverlayPermissionHandled(): Boolean = getAppPrefs().getBoolean("overlay_permission_handled", false)

    fun setAutoStartEnabled(enabled: Boolean) = UpdateHelper.setAutoStartEnabled(context, enabled)

    companion object {
        // In the companion object, so the auto-start state can be checked without a
        // PreferencesManager instance.
        fun isAutoStartEnabled(context: Context): Boolean = UpdateHelper.isAutoStartEnabled(context)

        val updateHelper get() = UpdateHelper
    }
}
