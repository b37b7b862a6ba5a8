package com.selronix.player.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Gerenciador de arquivos de localização
 * Responsabilidades:
 * - Criar/atualizar arquivo location.json com cidade e estado
 * - Caminhos fixos: DIR_CONTENT e DIR_MEDIA + FILE_NAME
 */
object LocationFileManager {
    /**
     * The same JSON is written into two directories under the app's external files dir.
     */
    private const val TAG = "LocationFileManager"
    
    // Constantes para caminhos
    private const val DIR_CONTENT = "PlayTV_Content"
    private const val FILE_NAME = "location.json"
    private const val DIR_MEDIA = "playtv_media"
    
    // Chaves do PreferencesManager
    private const val PREF_CITY = "location_city"
    private const val PREF_STATE = "location_state"

    /**
     * Retorna os caminhos onde o location.json deve ser criado
     */
    private fun getLocationFilePaths(context: Context): List<String> {
        // The list stays empty when external storage is unavailable, making every create return
        // false and every existence check false.
        val paths = mutableListOf<String>()

        // usar apenas o diretório de arquivos externos da aplicação
        context.getExternalFilesDir(null)?.let { externalDir ->
            val locationFile = File(File(externalDir, DIR_CONTENT), FILE_NAME)
            paths.add(locationFile.absolutePath)

            // adicionar também dentro do diretório de mídia
            val locationMedia = File(File(externalDir, DIR_MEDIA), FILE_NAME)
            paths.add(locationMedia.absolutePath)
        }

        return paths
    }

    /**
     * Recupera cidade e estado do PreferencesManager
     */
    suspend fun getCityStateFromPreferences(context: Context): Pair<String?, String?> {
        val prefs = PreferencesManager(context)
        val savedCity = prefs.getString(PREF_CITY, "")
        val savedState = prefs.getString(PREF_STATE, "")
        
        // Both values must be non-empty; one alone gives (null, null), so callers never get half a
        // location.
        return if (savedCity.isNotEmpty() && savedState.isNotEmpty()) {
            Pair(savedCity, savedState)
        } else {
            Pair(null, null)
        }
    }

    /**
     * Salva cidade e estado nas preferências
     */
    suspend fun saveCityStateToPreferences(context: Context, city: String, state: String) {
        val prefs = PreferencesManager(context)
        
        prefs.saveString(PREF_CITY, city)
        prefs.saveString(PREF_STATE, state)
        Log.d(TAG, "Localização salva nas preferências: $city, $state")
    }

    /**
     * Cria o arquivo location.json com cidade e estado
     */
    suspend fun createLocationFile(context: Context, city: String, state: String): Boolean = 
        withContext(Dispatchers.IO) {
            // Blank input is rejected before any path is touched, so existing files are left as
            // they were.
            if (city.isBlank() || state.isBlank()) {
                Log.e(TAG, "Cidade ou estado vazios, não criando location.json")
                return@withContext false
            }
            
            // Criar objeto JSON
            val json = try {
                JSONObject().apply {
                    put("city", city)
                    put("state", state)
                }.toString()
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao gerar JSON: ${e.message}")
                return@withContext false
            }
            
            // True once at least one path is written; a failure on one path does not stop the
            // other.
            var success = false
            
            // Obter caminhos onde o arquivo deve ser criado
            val paths = getLocationFilePaths(context)
            
            // Tentar criar o arquivo em todos os caminhos
            for (path in paths) {
                try {
                    val file = File(path)

                    // Garantir que o diretório existe
                    file.parentFile?.let { parent ->
                        parent.mkdirs()
                    }
                    
                    // Escrever o arquivo
                    FileWriter(file, false).use { writer ->
                        writer.write(json)
                        writer.flush()
                    }
                    
                    // Verificar se o arquivo foi criado
                    if (file.exists() && file.length() > 0) {
                        Log.d(TAG, "✅ location.json criado: $path")
                        success = true
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Erro ao criar arquivo em $path: ${e.message}")
                }
            }
            
            success
        }

    /**
     * Atualiza o location.json a partir das preferências
     */
    suspend fun updateLocationFileFromPreferences(context: Context): Boolean {
        val (city, state) = getCityStateFromPreferences(context)
        
        if (city == null || state == null) {
            Log.w(TAG, "Não foi possível atualizar location.json: Preferências vazias")
            return false
        }
        
        // Whitespace-only saved values pass the preference check but are rejected here, returning
        // false.
        return createLocationFile(context, city, state)
    }

    /**
     * Verifica se o arquivo location.json existe em alguma das localizações
     */
    fun locationFileExists(context: Context): Boolean {
        val paths = getLocationFilePaths(context)
        
        for (path in paths) {
            val file = File(path)
            // True if any copy holds a non-blank city and state; invalid copies are skipped, not
            // repaired.
            if (file.exists() && file.length() > 0) {
                // Tentar validar o conteúdo
                try {
                    val content = file.readText()
                    val json = JSONObject(content)
                    val city = json.optString("city", "")
                    val state = json.optString("state", "")
                    
                    if (city.isNotBlank() && state.isNotBlank()) {
                        return true
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "location.json inválido em $path: ${e.message}")
                }
            }
        }
        
        return false
    }
}
