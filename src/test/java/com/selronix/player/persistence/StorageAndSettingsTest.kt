/*
 * Checks that storage and settings reached through different entry points agree. The DAO from
 * DaoProvider is the same object ServiceLocator provides, and rows written through it are read by
 * a newly built AppDatabase. Preferences written through app.autostart.PreferencesManager or
 * UpdateHelper are read by the util PreferencesManager, and the other way round. The station id
 * saved at login, or stored as a pref row, is what StationIdProvider reports and what ApiClient
 * sends as X-Station-Id.
 */
package com.selronix.player.persistence

import android.content.Context
import app.autostart.LocationFileUpdater
import app.autostart.UpdateHelper
import app.download.DownloadManagerFactory as DmFactory
import com.selronix.player.di.ServiceLocator
import com.selronix.player.sync.SyncManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.ValidateRequest
import com.selronix.player.util.LocationFileManager
import com.selronix.player.util.PreferencesManager
import config.StationIdProvider
import database.DaoProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Panel

@RunWith(RobolectricTestRunner::class)
class StorageAndSettingsTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun mediaRowIsReadBackThroughANewHolderAndCountedByStatus() = runBlocking {
        val dao = DaoProvider.daoFor(ctx)
        assertSame(dao, ServiceLocator.provideDao(ctx))
        // m1 is downloading; copies below add m2 as failed_permanent and m3 as completed.
        val row = MediaCache("m1", "m1.mp4", "/m/m1.mp4", 1000, 0, "downloading", 5L, "md5:ab", 3, null,
            false, "https://h/m1.mp4", null, 1, 400, 0)
        dao.saveMedia(row)
        dao.saveMedia(row.copy(mediaId = "m2", status = "failed_permanent"))
        dao.saveMedia(row.copy(mediaId = "m3", status = "completed"))

        // A second AppDatabase over the same context, so these reads go through another holder yet
        // must see the rows above.
        val fresh = AppDatabase(ctx).appDao()
        assertEquals(row, fresh.getMedia("m1"))
        // The failed_permanent row is counted as neither completed nor pending, which leaves one
        // of each; the pending progress of 0.4 is expected from m1's 400 against 1000.
        assertEquals(1, fresh.countCompletedMedia())
        assertEquals(1, fresh.countPendingMedia())
        assertEquals(0.4f, fresh.getPendingDownloadProgress(), 0.001f)

        // Saving the same mediaId replaces the row.
        dao.saveMedia(row.copy(status = "completed", actualSize = 1000, downloadedBytes = 0))
        assertEquals(2, fresh.countCompletedMedia())
        assertEquals(0, fresh.countPendingMedia())
        assertEquals(3, fresh.getAllMedia().size)
    }

    @Test
    fun settingWrittenUnderOneNameIsReadUnderAnother() = runBlocking {
        // Written through the autostart PreferencesManager and read through the util one under the
        // same key.
        app.autostart.PreferencesManager(ctx).setPref("layout_updated_7", "2024-05-01 10:00:00")
        val prefs = PreferencesManager(ctx)
        assertEquals("2024-05-01 10:00:00", prefs.getString("layout_updated_7"))
        // A key that was never set reads as an empty string, not null.
        assertEquals("", prefs.getString("storage_root"))

        // Auto start is on before anything sets it; turning it off through one class must be seen
        // by the other two.
        assertTrue(app.autostart.PreferencesManager.isAutoStartEnabled(ctx))
        prefs.setAutoStartEnabled(false)
        assertFalse(UpdateHelper.isAutoStartEnabled(ctx))
        assertFalse(app.autostart.PreferencesManager.isAutoStartEnabled(ctx))

        // The city and state written by LocationFileUpdater come back through LocationFileManager,
        // and the location file exists.
        LocationFileUpdater.updateLocationFile(ctx, "Recife", "PE")
        assertEquals("Recife" to "PE", LocationFileManager.getCityStateFromPreferences(ctx))
        assertTrue(LocationFileManager.locationFileExists(ctx))
    }

    @Test
    fun stationIdStoredByLoginIsTheOneSentInTheHeader() = runBlocking {
        Panel.start()
        Panel.addStation("ABC-123", stationId = "2024")
        // Logging in with the code Panel knows stores station id 2024, which StationIdProvider
        // then reports.
        val login = SyncManager(ctx, DmFactory.create(ctx)).performLogin("ABC-123")
        assertTrue(login.message, login.success)
        assertEquals("2024", StationIdProvider.currentId())

        // A validate call through ApiClient must carry that same id in the X-Station-Id header.
        ApiClient.api.validate(ValidateRequest(PreferencesManager(ctx).getToken()!!))
        assertEquals("2024", Panel.received("validate.php").last().header("X-Station-Id"))
    }

    @Test
    fun stationIdSavedByAnEarlierRunIsKnownWithoutAnyRead() = runBlocking {
        // The id is stored directly as a pref row; only constructing PreferencesManager comes
        // between that and StationIdProvider knowing it.
        ServiceLocator.provideDao(ctx).setPref(AppPrefs("station_id", "77"))
        PreferencesManager(ctx)
        assertEquals("77", StationIdProvider.currentId())
    }
}
