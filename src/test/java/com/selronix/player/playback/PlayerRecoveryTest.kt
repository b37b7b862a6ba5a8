/*
 * Connects PlaybackWatchdog's stall callback to PlayerRecoveryManager, whose lambdas record the
 * recovery hooks that run, then advances the main looper's clock to trigger them. In the first
 * test the position stops advancing, and recovery escalates through reload and retry to restart,
 * which schedules an alarm, finishes the activity and kills the process. In the second a missing
 * first frame is fixed at level one and reported through onRecovered. Both tests share one
 * main-thread scope that tearDown cancels, and setUp zeroes PlaybackProgress.lastReportElapsedMs
 * before each test.
 */
package com.selronix.player.playback

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.os.Process
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import progress.PlaybackProgress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerRecoveryTest {

    /**
     * SupervisorJob keeps one failing child from cancelling the others; Dispatchers.Main runs on
     * Robolectric's main looper, so idleFor drives the watchdog.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Before
    fun setUp() {
        // The value lives in a process-wide object, so it is reset to keep an earlier test's
        // report time out of this one.
        PlaybackProgress.lastReportElapsedMs = 0L
    }

    @After
    fun tearDown() = scope.cancel()

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun frozenVideoEscalatesLevelByLevelUpToRestart() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val steps = mutableListOf<String>()
        val recovered = mutableListOf<Int>()
        // Level 1 reloads and its first-frame check fails; level 2's retry reload fails, so
        // escalation goes on to onRestart.
        val recovery = PlayerRecoveryManager(
            activity, scope,
            reload = { steps += "reload"; true }, firstFrameCheck = { steps += "check"; false },
            retryReload = { steps += "retry"; false }, retryFirstFrameCheck = { true },
            onRestart = { steps += "restart" }, onRecovered = { recovered += it },
        )
        var position = 0L
        val watchdog = PlaybackWatchdog(
            positionProvider = { position }, videoUriProvider = { "file:///v.mp4" },
            firstFrameProvider = { true }, isPlaybackExpected = { true },
            onStall = { recovery.recover(it) },
        )
        watchdog.start(scope)

        // Advancing video: no recovery.
        repeat(15) { position += 2_000; idleFor(2_000) }
        assertEquals(emptyList<String>(), steps)

        // Frozen position past the 20 s limit: level 1 (reload, first frame not confirmed),
        // level 2 (reload fails), level 3 (restart hook, relaunch scheduled, process killed).
        idleFor(24_000)
        // At 24 s of frozen position only the reload has run; the failed check and the later
        // levels come within the next 15 s.
        assertEquals(listOf("reload"), steps)
        idleFor(15_000)
        assertEquals(listOf("reload", "check", "retry", "restart"), steps)
        // onRecovered is not called on this path.
        assertEquals(emptyList<Int>(), recovered)
        val alarms = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The restart leaves an alarm scheduled, the activity finishing and this process's pid
        // marked as killed.
        assertNotNull(shadowOf(alarms).nextScheduledAlarm)
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun missingFirstFrameRecoversAtLevelOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var firstFrame = false
        val recovered = mutableListOf<Int>()
        val recovery = PlayerRecoveryManager(
            activity, scope,
            reload = { firstFrame = true; true }, firstFrameCheck = { firstFrame },
            retryReload = { false }, retryFirstFrameCheck = { false },
            onRestart = {}, onRecovered = { recovered += it },
        )
        // Positional arguments: the position stays at 0, and the first frame is false until reload
        // sets it.
        val watchdog = PlaybackWatchdog({ 0L }, { "file:///v.mp4" }, { firstFrame }, { true }, { recovery.recover(it) })
        watchdog.start(scope)
        idleFor(20_000)
        // Nothing has been reported by 20 s.
        assertEquals(emptyList<Int>(), recovered)
        idleFor(10_000)
        // By 30 s the reload has set firstFrame, the level 1 check passes, and recovery reports
        // level 1.
        assertEquals(listOf(1), recovered)
        // The watchdog reads the same flag, so it now sees the first frame.
        assertTrue(watchdog.hasRenderedFirstFrameNow())
    }
}
