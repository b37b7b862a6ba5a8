/*
 * Runs a live PlayerActivity at 960x540 dp, sends pushes and commands through Panel's WebSocket,
 * and checks the JSON answers and the player's state. setUp activates station 1001 with one image,
 * moves the state machine from Unconfigured to Authenticated, and waits until img1 plays with the
 * socket open. tearDown takes the activity down through pause, stop and destroy. Answers are read
 * back from the frames the player sent. flush uses a ping round trip plus a main-looper idle as a
 * barrier before the test asserts that a push changed nothing.
 */
package com.selronix.player.app

import android.os.Looper
import app.autostart.PreferencesManager
import app.state.AppState
import app.state.StateMachine
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.Panel
import java.time.Duration
import testsupport.Device
import testsupport.Device.settle
import testsupport.Device.waitUntil

/** Panel pushes and commands over the stand-in's WebSocket, into the running player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class PanelCommandsTest {

    private var controller: ActivityController<PlayerActivity>? = null
    private lateinit var a: PlayerActivity

    @Before
    fun setUp() {
        Device.disk()   // free disk for the download
        Panel.start()
        Panel.paid = true
        Panel.addMedia("img1", "img1.png", Panel.png(16, 9, 0xFF0000), duration = 60)
        val token = Panel.addStation("123456", stationId = "1001", formato = "VE")
        val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
        runBlocking { prefs.setToken(token); prefs.setStationId("1001") }
        // Both transitions run in order, so the player always starts in Authenticated whatever
        // state was left before.
        StateMachine.transitionTo(AppState.Unconfigured)
        StateMachine.transitionTo(AppState.Authenticated)
        controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        a = controller!!.get()
        // Both conditions are checked in one poll, so img1 must be current while the socket is
        // open.
        waitUntil("playing with the socket open") {
            PlayerActivity.getScheduler(a).currentMediaId == "img1" && Panel.awaitWs(0)
        }
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun answer(id: String): JsonObject {
        // The poll only shows that a response exists; it is fetched again to return it.
        waitUntil("answer to $id") { Panel.awaitCommandResponse(id, 0) != null }
        return Panel.awaitCommandResponse(id, 0)!!
    }

    /**
     * Parses every frame the player sent and keeps the command_response frames for one command_id.
     */
    private fun responses(id: String) = Panel.wsFrames().map { JsonParser.parseString(it).asJsonObject }
        .filter { it["type"].asString == "command_response" && it["command_id"].asString == id }

    /** A ping answered after earlier frames proves those were handled (one reader thread, in order). */
    private fun flush(tag: String) {
        Panel.push("""{"type":"ping","ping_id":"$tag"}""")
        waitUntil("pong $tag") { Panel.wsFrames().any { it.contains("\"ping_id\":\"$tag\"") } }
        // Idling the main looper after the pong runs any work the earlier frames posted before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun commandTable() {
        val scheduler = PlayerActivity.getScheduler(a)
        // pause and resume both answer with data.paused, which must match the scheduler's
        // isPaused.
        val pause = answer(Panel.pushCommand("pause"))
        assertEquals("success", pause["status"].asString)
        assertTrue(pause.getAsJsonObject("data")["paused"].asBoolean)
        assertTrue(scheduler.isPaused)

        val resume = answer(Panel.pushCommand("resume"))
        assertFalse(resume.getAsJsonObject("data")["paused"].asBoolean)
        assertFalse(scheduler.isPaused)

        // An unknown command name is answered with status error and code E005.
        val unknown = answer(Panel.pushCommand("dance"))
        assertEquals("error", unknown["status"].asString)
        assertEquals("E005", unknown.getAsJsonObject("data")["code"].asString)
    }

    @Test
    fun repeatedCommandIdRunsOnceAndIsAckedAsDedup() {
        // The same command_id is sent twice: both get a response, but exactly one carries dedup
        // true and one carries paused, and the scheduler ends paused, toggled once.
        Panel.pushCommand("toggle_pause", commandId = "dup-1")
        Panel.pushCommand("toggle_pause", commandId = "dup-1")
        waitUntil("two answers") { responses("dup-1").size == 2 }
        flush("dedup")
        val data = responses("dup-1").map { it.getAsJsonObject("data") }
        assertEquals(1, data.count { it.has("dedup") && it["dedup"].asBoolean })
        assertEquals(1, data.count { it.has("paused") })
        assertTrue(PlayerActivity.getScheduler(a).isPaused)   // toggled once, not twice
    }

    @Test
    fun brightnessPushSetsTheWindowAndIgnoresOutOfRange() {
        // 40 percent becomes screenBrightness 0.4; 140 is out of range, so after the flush the
        // window still reads 0.4.
        Panel.push("""{"type":"set_brightness","data":{"brightness_percent":40}}""")
        waitUntil("window at 40%") { a.window.attributes.screenBrightness == 0.4f }
        Panel.push("""{"type":"set_brightness","data":{"brightness_percent":140}}""")
        flush("brightness")
        assertEquals(0.4f, a.window.attributes.screenBrightness)
    }

    @Test
    fun configChangedAppliesTheStationFormatoAndSetAutoStartIsStored() {
        // Station 1001 starts at rotation 270. After its formato becomes VD and config_changed is
        // pushed, it turns to 90 and VD is stored in prefs.
        waitUntil("vertical screen from the start") { a.rootContainer.rotation == 270f }
        Panel.setFormato("1001", "VD")
        Panel.push("""{"type":"config_changed"}""")
        waitUntil("vertical right screen") { a.rootContainer.rotation == 90f }
        assertEquals("VD", runBlocking { a.prefs.getFormato() })

        // set_auto_start with enabled false must turn off the stored auto-start flag.
        Panel.push("""{"type":"set_auto_start","data":{"enabled":false}}""")
        flush("auto-start")
        assertFalse(PreferencesManager.isAutoStartEnabled(a))
    }

    @Test
    fun screenshotReachesThePanelWithTheCommandId() {
        val id = Panel.pushCommand("screenshot")
        assertEquals("success", answer(id)["status"].asString)
        waitUntil("upload") { Panel.screenshots().isNotEmpty() }
        val shot = Panel.screenshots().single()
        // The upload carries the command's id and the station id as form fields next to the image
        // bytes.
        assertEquals(id, shot.fields["command_id"])
        assertEquals("1001", shot.fields["station_id"])
        assertEquals(0xFF.toByte(), shot.image[0])   // JPEG SOI
        assertEquals(0xD8.toByte(), shot.image[1])
    }

    @Test
    fun playlistChangedTwiceWithinFiveSecondsSyncsOnceThenOnceMore() {
        // Counts are relative to the manifest requests already made before these pushes.
        val before = Panel.received("manifest.php").size
        Panel.push("""{"type":"playlist_changed"}""")
        waitUntil("first sync") { Panel.received("manifest.php").size == before + 1 }
        settle(500)   // the first sync is over: a second one would not be refused as concurrent
        Panel.push("""{"type":"playlist_changed"}""")
        flush("debounce")
        settle(500)
        assertEquals(before + 1, Panel.received("manifest.php").size)
        // The second push was held back, not dropped: advancing the main-looper clock by 5.3 s,
        // past the 5 s window, lets exactly one more sync run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_300))
        waitUntil("second sync") { Panel.received("manifest.php").size == before + 2 }
    }
}
