package com.selronix.player.util

import android.content.Context
import com.selronix.player.di.ServiceLocator
import com.selronix.player.persistence.AppPrefs

class PreferencesManager(private val context: Context) {
    private val dao = ServiceLocator.provideDao(context)

    suspend fun getToken() = dao.getPref("auth_token")
    suspend fun setToken(token: String?) { dao.setPref(AppPrefs("auth_token", token)) }
    
    suspend fun getStationId() = dao.getPref("station_id")
    suspend fun setStationId(id: String?) { dao.setPref(AppPrefs("station_id", id)) }

    suspend fun getManifestVersion() = dao.getPref("manifest_version")
    suspend fun setManifestVersion(version: String?) { dao.setPref(AppPrefs("manifest_version", version)) }

    suspend fun getFormato() = dao.getPref("formato")
    suspend fun setFormato(formato: String?) { dao.setPref(AppPrefs("formato", formato)) }

    /**
     * A missing key or a stored null falls back to defaultValue, so callers get null only when
     * they pass null as the default.
     */
    suspend fun getString(key: String?, defaultValue: String? = ""): String? =
        dao.getPref(key) ?: defaultValue

    suspend fun saveString(key: String?, value: String?) {
        dao.setPref(AppPrefs(key, value))
    }

    suspend fun getLocationCity() = dao.getPref("location_city")
    suspend fun getLocationState() = dao.getPref("location_state")
    
    /**
     * City and state are two separate writes, and the location file is created only after both
     * have returned.
     */
    suspend fun saveLocation(city: String?, state: String?) {
        dao.setPref(AppPrefs("location_city", city))
        dao.setPref(AppPrefs("location_state", state))
        
        // Criar também arquivo de localização
        LocationFileManager.createLocationFile(context, city, state)
    }
}
