package com.selronix.player.app

import android.content.Context
import android.util.Log
import app.autostart.PreferencesManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.ValidateRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Busca a configuração da estação (validate.php: id, nome, formato) e guarda o formato,
 * que o StationConfigChecker aplica na tela.
 */
class ConfigManager(context: Context) {

    private val prefs = PreferencesManager(context.applicationContext)

    suspend fun fetchAndSaveConfig(): ConfigResult = withContext(Dispatchers.IO) {
        try {
            val token = prefs.getToken()
                ?: return@withContext ConfigResult.Error(IllegalStateException("token ausente"))
            val resp = ApiClient.api.validate(ValidateRequest(token = token))
            val data = resp.body()?.data
            if (!resp.isSuccessful || data == null) {
                return@withContext ConfigResult.Error(IllegalStateException("validate.php HTTP ${resp.code()}"))
            }
            Log.d(TAG, "Config da estação: id=${data.id} nome=${data.nome} formato=${data.formato}")
            if (!data.formato.isNullOrBlank()) prefs.setFormato(data.formato)
            ConfigResult.Success
        } catch (e: Exception) {
            Log.w(TAG, "fetchAndSaveConfig falhou: ${e.message}")
            ConfigResult.Error(e)
        }
    }

    companion object {
        private const val TAG = "ConfigManager"
    }
}
