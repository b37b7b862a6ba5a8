/*
 * Runs BootJobService.onStartJob on a freshly created service and reads the next activity it asked
 * to start. This checks when the boot fallback opens SplashActivity and when it holds back: while
 * PlayerActivity or KeepAliveService is up, when auto start is off, and while a MaintenanceWindow
 * cooldown or user-left mark is active. Two further tests check MaintenanceWindow alone. A
 * cooldown is never shortened, expires on time and ends when the boot count changes. The user-left
 * mark suppresses the job for five minutes without opening a cooldown. setUp sets the boot count
 * to 1 so a change can be made later.
 */
package com.selronix.player.receiver

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import app.autostart.MaintenanceWindow
import app.autostart.UpdateHelper
import com.selronix.player.app.PlayerActivity
import com.selronix.player.app.SplashActivity
import com.selronix.player.service.KeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The boot fallback job and the maintenance window that holds it back. */
@RunWith(RobolectricTestRunner::class)
class BootJobServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Raising this count to 2 later is how a reboot is simulated.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
    }

    private fun runJob(): Intent? {
        // Cleared first, so the result is only an activity this job started.
        shadowOf(app).clearNextStartedActivities()
        // The service is built and created, then onStartJob is called directly with null
        // parameters.
        Robolectric.buildService(BootJobService::class.java).create().get().onStartJob(null)
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Advances the main looper's clock, which MaintenanceWindow's timings are expected to follow.
     */
    private fun advance(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    /**
     * Milliseconds turned into fractional minutes for the 0.01 tolerance below.
     */
    private fun remainingMin() = MaintenanceWindow.getCooldownRemaining(app) / 60_000.0

    @Test
    fun opensSplashWhenThePlayerIsDown() {
        val opened = runJob()
        assertEquals(SplashActivity::class.java.name, opened?.component?.className)
        // FLAG_ACTIVITY_NEW_TASK must be set, as the start comes from a service rather than an
        // activity.
        assertTrue(opened!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun opensNothingWhileThePlayerIsUp() {
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        // Bringing up the player asks for KeepAliveService.
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started?.component?.className)
        // What Android does with the player's request.
        val keepAlive = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1)
        assertNull(runJob())
        player.pause().stop().destroy()
        // Destroying the player stops KeepAliveService.
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        keepAlive.destroy()
    }

    @Test
    fun refusesWhileKeepAliveRunsAutoStartIsOffOrAMaintenanceWindowIsOpen() {
        // Started with ACTION_BOOT_START; it must run in the foreground with a notification.
        val keepAlive = Robolectric.buildService(KeepAliveService::class.java, Intent(KeepAliveService.ACTION_BOOT_START))
            .create().startCommand(0, 1)
        assertTrue(KeepAliveService.isRunning)
        assertNotNull(shadowOf(keepAlive.get()).lastForegroundNotification)
        assertNull(runJob())
        keepAlive.destroy()
        assertFalse(KeepAliveService.isRunning)

        // With auto start off the job refuses; it is turned back on for the checks that follow.
        UpdateHelper.setAutoStartEnabled(app, false)
        assertNull(runJob())
        UpdateHelper.setAutoStartEnabled(app, true)

        // A 15-minute cooldown refuses the job.
        MaintenanceWindow.startCooldown(app, 15)
        assertNull(runJob())
        MaintenanceWindow.clearCooldown(app)
        // The user-left mark alone also refuses it, until 5 minutes have passed.
        MaintenanceWindow.markUserLeft(app)
        assertNull(runJob())
        advance(5)
        assertNotNull(runJob())
    }

    @Test
    fun cooldownIsNeverShortenedExpiresOnTimeAndEndsOnReboot() {
        MaintenanceWindow.startCooldown(app, 30)
        MaintenanceWindow.ensureCooldown(app)          // 5 min would shorten it: kept at 30
        assertEquals(30.0, remainingMin(), 0.01)
        advance(29)
        MaintenanceWindow.ensureCooldown(app)          // 1 min left: back to 5
        assertEquals(5.0, remainingMin(), 0.01)
        // Five minutes later the extended cooldown has run out.
        advance(5)
        assertFalse(MaintenanceWindow.isCooldownActive(app))

        MaintenanceWindow.startCooldown(app, 60)
        // Changing the boot count ends the 60-minute cooldown at once.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 2)
        assertFalse(MaintenanceWindow.isCooldownActive(app))
    }

    @Test
    fun userLeftMarkSuppressesForFiveMinutesWithoutOpeningTheWindow() {
        MaintenanceWindow.markUserLeft(app)
        assertTrue(MaintenanceWindow.isSuppressed(app))
        // The mark suppresses the job without opening a cooldown.
        assertFalse(MaintenanceWindow.isCooldownActive(app))
        advance(5)
        assertFalse(MaintenanceWindow.isSuppressed(app))

        MaintenanceWindow.markUserLeft(app)
        // Clearing the mark ends suppression before the 5 minutes are up.
        MaintenanceWindow.clearUserLeftMark(app)
        assertFalse(MaintenanceWindow.isSuppressed(app))

        // A lapsed cooldown still stored is dropped without the fresh mark.
        MaintenanceWindow.startCooldown(app, 1)
        advance(2)
        // The 1-minute cooldown lapsed a minute ago; the new mark must still suppress.
        MaintenanceWindow.markUserLeft(app)
        assertTrue(MaintenanceWindow.isSuppressed(app))
    }
}
