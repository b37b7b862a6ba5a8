package config

import android.content.Context
import com.selronix.player.di.ServiceLocator
import kotlinx.coroutines.runBlocking

/**
 * O id da estação em memória, para o cabeçalho X-Station-Id de cada requisição.
 * Atualizado pelo PreferencesManager sempre que ele lê ou grava o id; antes disso, a primeira
 * consulta lê uma vez o valor salvo.
 */
object StationIdProvider {
    private const val KEY_STATION_ID = "station_id"

    @Volatile private var cached: String? = null
    @Volatile private var known = false
    @Volatile private var appContext: Context? = null

    /** Outro Application (só em testes): o id em memória era do anterior. */
    fun attach(context: Context) {
        val app = context.applicationContext
        if (appContext === app) return
        synchronized(this) {
            appContext = app
            cached = null
            known = false
        }
    }

    fun update(id: String?) {
        synchronized(this) {
            cached = id
            known = true
        }
    }

    fun currentId(): String? {
        if (!known) {
            val ctx = appContext ?: return cached
            val stored = try {
                runBlocking { ServiceLocator.provideDao(ctx).getPref(KEY_STATION_ID) }
            } catch (e: Exception) { return cached }
            // Uma gravação feita durante a leitura vale mais que o valor lido.
            synchronized(this) {
                if (!known) {
                    cached = stored
                    known = true
                }
            }
        }
        return cached
    }
}
