package database

import android.content.Context
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.AppDatabase

/**
 * O AppDao do processo para o DownloadManager e o OverlayManager (o mesmo de AppDatabase).
 */
object DaoProvider {
    fun daoFor(context: Context): AppDao = AppDatabase.getInstance(context).appDao()

    fun getDao(context: Context): AppDao = daoFor(context)
}
