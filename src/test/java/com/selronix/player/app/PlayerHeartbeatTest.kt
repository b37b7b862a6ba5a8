/*
 * Runs PlayerActivity end to end against Panel. setUp seeds a station, one image m1, a one-second
 * telemetry interval, and a stored token and station id, then moves StateMachine through
 * Unconfigured to Authenticated. The first test waits for a telemetry.php heartbeat and checks its
 * health keys. It then expects the panel's answer to block the player until Panel.paid becomes
 * true, after which m1 plays and heartbeats continue. The second test starts paid and expects
 * Playing after two heartbeats. Every controller is kept in players so tearDown can destroy it and
 * put the interval back to 60 s.
 */
package com.selronix.player.app

import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import app.autostart.MediaStorage
import app.autostart.PreferencesManager
import app.autostart.RemoteFlags
import app.state.AppState
import app.state.StateMachine
import com.selronix.player.R
import com.selronix.player.sync.api.AppFlags
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.Panel
import testsupport.Device

/** Issue 11: the player's heartbeat reaches telemetry.php, and the panel's answer blocks or not. */
@RunWith(RobolectricTestRunner::class)
class PlayerHeartbeatTest {

    @Before
    fun setUp() {
        // Drops the media folders MediaStorage resolved for an earlier test before this test's
        // disk is set up.
        MediaStorage.invalidateForPermissionChange(RuntimeEnvironment.getApplication())
        Device.disk()
        Device.network(NetworkCapabilities.TRANSPORT_WIFI)
        Panel.start()
        val token = Panel.addStation("4321", stationId = "77")
        Panel.addImage("m1")
        // A 1 s interval keeps successive heartbeats well inside the 30 s waits below; tearDown
        // restores 60.
        Panel.flagsJson = """{"telemetry_interval_s":1}"""
        val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
        runBlocking {
            prefs.setToken(token)
            prefs.setStationId("77")
        }
        // Going through Unconfigured first makes the machine reach Authenticated from a known
        // state, whatever an earlier test left behind.
        StateMachine.transitionTo(AppState.Unconfigured)
        StateMachine.transitionTo(AppState.Authenticated)
    }

    /**
     * Filled by startPlayer; tearDown pauses, stops and destroys each entry.
     */
    private val players = mutableListOf<ActivityController<PlayerActivity>>()

    // The heartbeat loop lives in the activity's scope, and the flags in the process: both would
    // go on into later tests.
    @After
    fun tearDown() {
        players.forEach { it.pause().stop().destroy() }
        RemoteFlags.updateFromRemote(AppFlags(telemetryIntervalS = 60))
    }

    /**
     * setup() takes the activity through create, start and resume, so its heartbeat loop is
     * already running when this returns.
     */
    private fun startPlayer(): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java).setup().also { players += it }.get()

    /**
     * Polls condition for up to 30 s; "condition" is only the label passed to Device.waitUntil.
     */
    private fun waitFor(condition: () -> Boolean) = Device.waitUntil("condition", 30_000, condition)

    @Test
    fun healthReachesTelemetryTheUnpaidAnswerBlocksThePlayerWithTheMessageAndPaymentUnblocksIt() {
        val player = startPlayer()
        waitFor { Panel.received("telemetry.php").isNotEmpty() }
        // The first telemetry body carries a heartbeat object, and all six health keys must be in
        // it.
        val health = Panel.received("telemetry.php").first().json().getAsJsonObject("heartbeat")
        assertTrue(listOf("app_state", "ws_connects", "ws_connected", "net", "tz", "autostart").all { health.has(it) })

        val blocked = player.findViewById<View>(R.id.blockedLayout)
        // Panel.paid is not true here, so the heartbeat answer is expected to block: the layout,
        // the reason text and the state must all agree.
        waitFor { blocked.visibility == View.VISIBLE }
        assertEquals("Pagamento pendente", player.findViewById<TextView>(R.id.blockedReason).text.toString())
        assertEquals(AppState.Blocked("Pagamento pendente"), StateMachine.state.value)

        // Blocked, the player keeps asking access.php; once the panel allows it, it plays again.
        waitFor { Panel.received("access.php").isNotEmpty() }
        // Polling access.php on its own does not unblock; the state stays Blocked until the
        // panel's answer changes.
        assertEquals(AppState.Blocked("Pagamento pendente"), StateMachine.state.value)
        Panel.paid = true
        // Unblocking is confirmed by the scheduler reaching m1, the only image added in setUp.
        waitFor { PlayerActivity.getScheduler(player).currentMediaId == "m1" }
        assertEquals(View.GONE, blocked.visibility)
        // The count is taken after the unblock, so the wait below proves that heartbeats keep
        // coming and are not just earlier requests.
        val telemetry = Panel.received("telemetry.php").size
        waitFor { Panel.received("telemetry.php").size > telemetry }
    }

    @Test
    fun aPaidStationKeepsPlaying() {
        Panel.paid = true
        val player = startPlayer()
        // Waits for two heartbeats so that Playing is checked after the panel has answered more
        // than once.
        waitFor { Panel.received("telemetry.php").size >= 2 }
        assertEquals(AppState.Playing, StateMachine.state.value)
        assertEquals(View.GONE, player.findViewById<View>(R.id.blockedLayout).visibility)
    }
}
