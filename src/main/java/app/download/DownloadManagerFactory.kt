package app.download

import android.content.Context
import com.selronix.player.download.DownloadManager
import com.selronix.player.sync.DownloadStatusReporter

/**
 * O DownloadManager único do processo (um por Application): cada instância inicia os próprios
 * workers e tem a própria fila, então todos os chamadores recebem a mesma.
 */
object DownloadManagerFactory {

    @Volatile private var instance: DownloadManager? = null
    @Volatile private var owner: Context? = null

    fun create(context: Context): DownloadManager {
        val app = context.applicationContext
        instance?.takeIf { owner === app }?.let { return it }
        synchronized(this) {
            instance?.takeIf { owner === app }?.let { return it }
            return DownloadManager(app, DownloadStatusReporter(app)).also {
                instance = it
                owner = app
            }
        }
    }
}
