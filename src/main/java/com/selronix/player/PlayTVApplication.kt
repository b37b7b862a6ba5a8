package com.selronix.player

import android.app.Application
import android.util.Log
import app.autostart.PreferencesManager
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.receiver.BootJobService
import com.selronix.player.util.SslHelper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Application do player: liga o que precisa estar de pé antes da primeira tela.
 */
class PlayTVApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Antes do primeiro uso de TLS: as raízes embarcadas (res/raw) são lidas por este contexto.
        SslHelper.setAppContext(this)

        // Log remoto: recarrega o pendente do disco e liga o flush periódico.
        RemoteLogger.init(this, PreferencesManager(this))
        RemoteLogger.start()

        // Job de reserva que reabre o player e registro das saídas anteriores do processo.
        BootJobService.scheduleFallbackJob(this)
        BootJobService.logRecentExits(this)
        Log.d(TAG, "PlayTVApplication iniciada")
    }

    companion object {
        private const val TAG = "PlayTVApplication"

        /** Dispatcher dos handlers que mexem em views (main). */
        fun dispatcher(): CoroutineDispatcher = Dispatchers.Main
    }
}
