package app.autostart

import android.content.Context
import com.selronix.player.util.LocationFileManager

/** Nome usado pelo heartbeat e pelo DownloadManager para o LocationFileManager. */
object LocationFileUpdater {

    /** Salva cidade/estado nas preferências e grava o location.json. */
    suspend fun updateLocationFile(context: Context, city: String, state: String): Boolean {
        LocationFileManager.saveCityStateToPreferences(context, city, state)
        return LocationFileManager.createLocationFile(context, city, state)
    }

    /** A cópia em playtv_media/location.json (createLocationFile grava as duas). */
    suspend fun createLocationSubfile(context: Context, city: String, state: String): Boolean =
        LocationFileManager.createLocationFile(context, city, state)

    suspend fun updateLocationFileFromPreferences(context: Context): Boolean =
        LocationFileManager.updateLocationFileFromPreferences(context)
}
