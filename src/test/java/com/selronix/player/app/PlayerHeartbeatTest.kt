package com.selronix.player.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.autostart.PreferencesManager
import app.state.AppState
import app.state.StateMachine
import com.selronix.player.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import stubs.Panel

/** Issue 11: the player's heartbeat reaches telemetry.php, and the panel's answer blocks or not. */
@RunWith(RobolectricTestRunner::class)
class PlayerHeartbeatTest {

    @Before
    fun setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out // DEBUG
        ShadowStatFs.registerStats(File("/"), 1 shl 20, 1 shl 20, 1 shl 20)
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Panel.start()
        val token = Panel.addStation("4321", stationId = "77")
        Panel.addImage("m1")
        Panel.flagsJson = """{"telemetry_interval_s":1}"""
        val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
        runBlocking {
            prefs.setToken(token)
            prefs.setStationId("77")
        }
        StateMachine.transitionTo(AppState.Unconfigured)
        StateMachine.transitionTo(AppState.Authenticated)
    }

    private fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun healthReachesTelemetryAndTheUnpaidAnswerBlocksThePlayerWithTheMessage() {
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        waitFor { Panel.received("telemetry.php").isNotEmpty() }
        val health = Panel.received("telemetry.php").first().json().getAsJsonObject("heartbeat")
        assertTrue(listOf("app_state", "ws_connects", "ws_connected", "net", "tz", "autostart").all { health.has(it) })

        val blocked = player.findViewById<View>(R.id.blockedLayout)
        waitFor { blocked.visibility == View.VISIBLE }
        assertEquals("Pagamento pendente", player.findViewById<TextView>(R.id.blockedReason).text.toString())
        assertEquals(AppState.Blocked("Pagamento pendente"), StateMachine.state.value)
    }

    @Test
    fun aPaidStationKeepsPlaying() {
        Panel.paid = true
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        waitFor { Panel.received("telemetry.php").size >= 2 }
        assertEquals(AppState.Playing, StateMachine.state.value)
        assertEquals(View.GONE, player.findViewById<View>(R.id.blockedLayout).visibility)
    }
}
