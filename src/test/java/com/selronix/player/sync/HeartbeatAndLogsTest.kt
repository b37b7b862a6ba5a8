/*
 * Calls HeartbeatManager, RemoteLogger and ViewsSyncManager directly against Panel, after setUp
 * stores a station token and moves StateMachine to Playing. It checks that only an explicit paid
 * false from the panel moves the state to Blocked. It checks that a 404 from telemetry.php moves
 * heartbeats to access.php for the rest of the process, while a 500 only fails the send. Log
 * batches must be kept in, dropped from or resent through the pending file according to the status
 * code. Recorded views must stay queued until sync_views.php succeeds.
 */
package com.selronix.player.sync

import app.autostart.PreferencesManager
import app.state.AppState
import app.state.StateMachine
import com.selronix.player.monitoring.RemoteLogger
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Panel
import testsupport.Device

/** Issue 11: the blocking rule, the telemetry 404 fallback, the log batch rules and the views. */
@RunWith(RobolectricTestRunner::class)
class HeartbeatAndLogsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Device.network()
        Panel.start()
        val token = Panel.addStation("4321")
        runBlocking { PreferencesManager(app).setToken(token) }
        StateMachine.transitionTo(AppState.Unconfigured)
        StateMachine.transitionTo(AppState.Authenticated)
        // Through Unconfigured and Authenticated to Playing, so the blocking checks start from
        // Playing.
        StateMachine.transitionTo(AppState.Playing)
    }

    // The 404 switch lasts for the process: later tests start on telemetry.php again.
    @After
    fun tearDown() {
        HeartbeatManager.useLegacy = false
    }

    @Test
    fun onlyAnExplicitFalseFromThePanelBlocks() = runBlocking {
        val heartbeat = HeartbeatManager(app)
        // null and true both return true and leave the state at Playing.
        Panel.paid = null
        assertTrue(heartbeat.sendHeartbeat())
        Panel.paid = true
        assertTrue(heartbeat.sendHeartbeat())
        assertEquals(AppState.Playing, StateMachine.state.value)

        Panel.paid = false
        // The return value is ignored here; only the change of state is checked.
        heartbeat.sendHeartbeat()
        assertEquals(AppState.Blocked("Pagamento pendente"), StateMachine.state.value)
    }

    @Test
    fun telemetry404MovesTheHeartbeatToAccessForTheProcessButOtherErrorsDoNot() = runBlocking {
        val heartbeat = HeartbeatManager(app)
        Panel.paid = true
        Panel.forceStatus("telemetry.php", 500)
        // A 500 fails the send without falling back to access.php.
        assertFalse(heartbeat.sendHeartbeat())
        assertTrue(Panel.received("access.php").isEmpty())

        Panel.forceStatus("telemetry.php", 404)
        // The 404 send counts as success through access.php. With telemetry.php restored, the next
        // send still goes to access.php, so there are 2 telemetry requests (the 500 and the 404)
        // and 2 access requests.
        assertTrue(heartbeat.sendHeartbeat())
        Panel.forceStatus("telemetry.php", null)
        assertTrue(heartbeat.sendHeartbeat())
        assertEquals(2, Panel.received("telemetry.php").size)
        assertEquals(2, Panel.received("access.php").size)
    }

    @Test
    fun logBatchesAreRemovedOn2xxDroppedOn4xxAndRetriedOn401AndServerErrors() = runBlocking {
        RemoteLogger.init(app, PreferencesManager(app))
        // Lines that have not been sent wait in this file between flushes.
        val pending = File(app.filesDir, "diagnostics/pending_logs.tsv")
        // Sets the panel's status, logs one line carrying marker, and flushes straight away.
        fun batch(code: Int?, marker: String) {
            Panel.forceStatus("app_logs.php", code)
            RemoteLogger.log("info", "teste", marker)
            runBlocking { RemoteLogger.flush() }
        }
        batch(null, "lote-ok")
        assertTrue(Panel.received("app_logs.php").last().text.contains("lote-ok"))
        // A 2xx removes the batch from the pending file.
        assertFalse(pending.readText().contains("lote-ok"))

        batch(400, "lote-400")
        batch(401, "lote-401")
        batch(500, "lote-500")
        // 400 drops its batch, while 401 and 500 keep theirs, so the final successful flush sends
        // lote-401, lote-500 and lote-fim together and leaves no marker pending.
        assertTrue(pending.readText().contains("lote-500"))
        batch(null, "lote-fim")
        val last = Panel.received("app_logs.php").last().text
        assertTrue(listOf("lote-401", "lote-500", "lote-fim").all { it in last })
        assertFalse("lote-400" in last)
        assertFalse(pending.readText().contains("lote-"))
    }

    @Test
    fun recordedViewsReachSyncViewsAndAreForgottenOnlyOnSuccess() = runBlocking {
        val views = ViewsSyncManager(app)
        // One view of m1 with a duration of 12.
        views.recordView("m1", 12)
        Panel.forceStatus("sync_views.php", 500)
        // The 500 keeps the view queued, and the next sync sends it and forgets it. The third sync
        // sends nothing, which gives two requests in all, with m1 in the second.
        views.syncViews()
        Panel.forceStatus("sync_views.php", null)
        views.syncViews()
        views.syncViews()

        val sent = Panel.received("sync_views.php")
        assertEquals(2, sent.size)
        val view = sent[1].json().getAsJsonArray("views").single().asJsonObject
        assertEquals("m1", view.get("media_id").asString)
        assertEquals(12L, view.get("media_duration").asLong)
    }
}
