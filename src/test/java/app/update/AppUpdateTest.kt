/*
 * Exercises AppUpdateManager and AppUpdateInstallReceiver under Robolectric against the Panel
 * server started before each test. The first test calls tryAutoUpdate three times on one manager.
 * After each call it reads three side effects: the requests Panel recorded, the update_installing
 * flag in app_prefs, and the package installer sessions. The second test swaps the served APK
 * while its download is held, then polls a log file until the rejection shows up. The third feeds
 * install status intents straight to the receiver.
 */
package app.update

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import com.selronix.player.update.AppUpdateInstallReceiver
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Panel

/** Issue 12: the update check, the APK's SHA-256, the reuse of a verified APK and the receiver. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reads the flag from the app_prefs file in private mode (0), defaulting to false when the key
     * was never written.
     */
    private fun installing() = app.getSharedPreferences("app_prefs", 0).getBoolean("update_installing", false)

    /**
     * Only GET requests on the APK path count as downloads; other methods on the same path are
     * ignored.
     */
    private fun apkDownloads() = Panel.received("files/player-71.apk").count { it.method == "GET" }

    @Before
    fun setUp() {
        Panel.start()
    }

    @Test
    fun aNewerVersionIsDownloadedVerifiedInstalledAndReusedOnTheNextTry() = runBlocking {
        val updates = AppUpdateManager(app)
        // With no APK served yet, the check hits update_apk.php once and leaves the installing
        // flag unset.
        updates.tryAutoUpdate(true)
        assertEquals(1, Panel.received("update_apk.php").size)
        assertFalse(installing())

        // Once version 71 is served, the second try downloads it once, sets the installing mark
        // and opens one installer session.
        Panel.serveApk(71)
        updates.tryAutoUpdate(true)
        assertEquals(1, apkDownloads())
        assertTrue(installing())
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)

        // The third try opens a second session while the GET count stays at 1, which is how reuse
        // of the verified file shows.
        updates.tryAutoUpdate(true)
        assertEquals(1, apkDownloads())
        assertEquals(2, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun anApkThatDoesNotMatchTheAnnouncedSha256IsDeletedAndNotInstalled() = runBlocking {
        // The panel announces the hash of one file and then serves another of the same size.
        Panel.serveApk(71, bytes = ByteArray(4096) { 1 })
        Panel.holdFile("player-71.apk")
        // The update runs on Dispatchers.IO so this coroutine can wait for the APK request, swap
        // the served bytes while the file is held, then release it.
        val update = launch(Dispatchers.IO) { AppUpdateManager(app).tryAutoUpdate(true) }
        Panel.awaitRequest("files/player-71.apk")
        Panel.serveApk(71, bytes = ByteArray(4096) { 2 })
        Panel.releaseFile("player-71.apk")

        // The Downloads dir from external storage, or cacheDir when that is null.
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: app.cacheDir, "playtvi-update.apk")
        val log = File(app.filesDir, "diagnostics/pending_logs.tsv")
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s until the log holds the rejection text and the APK file
        // is gone, both at once.
        while (!(log.exists() && "SHA-256 do APK não confere" in log.readText() && !apk.exists())) {
            assertTrue("no SHA-256 rejection", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        update.cancel() // it then waits 30 min before returning
        // After cancelling, there must be no installing mark, no installer session and no started
        // activity.
        assertFalse(installing())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun receiverAsksForConfirmationKeepsTheMarkOnSuccessAndClearsItOnFailure() {
        val receiver = AppUpdateInstallReceiver()
        fun status(code: Int) = Intent().putExtra(PackageInstaller.EXTRA_STATUS, code)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")

        // PENDING_USER_ACTION must start the wrapped confirm intent with FLAG_ACTIVITY_NEW_TASK,
        // which the platform requires when starting from a non-activity context, and it keeps the
        // mark.
        receiver.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(installing())

        receiver.onReceive(app, status(PackageInstaller.STATUS_SUCCESS))
        assertTrue(installing())

        // SUCCESS leaves the mark set; only the aborted failure clears it, and it also appends the
        // cancel message to the pending log.
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_ABORTED))
        assertFalse(installing())
        val log = File(app.filesDir, "diagnostics/pending_logs.tsv").readText()
        assertTrue(log.contains("Atualização cancelada na tela do aparelho"))
    }
}
