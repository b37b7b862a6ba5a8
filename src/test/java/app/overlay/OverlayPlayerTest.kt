/*
 * Runs PlayerActivity against the Panel stub to check the overlay end to end. The overlay is
 * downloaded, drawn above the main layout and restored when the manifest call fails after a
 * restart. Its radio reports each play to radio_log.php once, including after the player is
 * blocked. The last test drives RadioPlayer directly with generated WAV files to check how a new
 * sequence starts after a failure and that the volume drops under a playing video.
 */
package app.overlay

import android.os.Looper
import android.view.ViewGroup
import app.autostart.PreferencesManager
import app.autostart.RemoteFlags
import app.state.AppState
import app.state.StateMachine
import androidx.media3.exoplayer.ExoPlayer
import com.selronix.player.R
import com.selronix.player.app.PlayerActivity
import com.selronix.player.camada.AudioItem
import com.selronix.player.camada.AudioTrack
import com.selronix.player.layout.playback.LayoutPlayerView
import com.selronix.player.sync.api.AppFlags
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLog
import stubs.Panel
import testsupport.Device

/**
 * mdpi makes one dp one pixel, so the screen is 960x540, half of the overlay's 1920x1080 design.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class OverlayPlayerTest {

    private var controller: ActivityController<PlayerActivity>? = null

    @Before
    fun setUp() {
        Panel.start()
        StateMachine.transitionTo(AppState.Unconfigured)
        restartOverlayProcess()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // Puts the telemetry interval back to 60 s, so the 1 s one a test uses does not carry into
        // the next.
        RemoteFlags.updateFromRemote(AppFlags(telemetryIntervalS = 60))
    }

    /**
     * Every wait gives up after 30 s.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) = Device.waitUntil(what, 30_000, cond)

    private fun activate(): String {
        // Registers a station in the stub with code 123456 and id 1001, then stores its token and
        // id as if the device had logged in.
        val token = Panel.addStation("123456", stationId = "1001")
        runBlocking { PreferencesManager(RuntimeEnvironment.getApplication()).run { setToken(token); setStationId("1001") } }
        return token
    }

    private fun openPlayer(): PlayerActivity {
        // The activity is built with the state already Authenticated.
        StateMachine.transitionTo(AppState.Authenticated)
        controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        return controller!!.get()
    }

    @Test
    fun overlayIsDownloadedShownOverTheContentRestoredAfterRestartAndItsRadioReportsPlays() {
        val token = activate()
        Panel.paid = true
        Panel.addImage("img1")
        val banner = Panel.serveFile("banner.png", Panel.png(32, 8, 0xFFFFFF))
        val song = Panel.serveFile("song.mp3", ByteArray(4096) { it.toByte() })
        val gone = "file://" + File(RuntimeEnvironment.getApplication().filesDir, "gone.mp3").path
        // The missing file and the stream out of its window come first: the radio must skip both.
        Panel.setOverlay("ov1", """{"layout_id":"ov1","screen_config":{"resolution":"1920x1080"},
            "areas":[{"area_id":"bar","position":{"x":0,"y":980,"width":1920,"height":100},
              "contents":[{"type":"IMAGE","media_id":"b1","url":"$banner","duration":10}]}],
            "audio_track":{"volume":80,"contents":[
              {"type":"arquivo","media_id":"gone","url":"$gone","duration":30},
              {"type":"stream","media_id":"live","url":"https://radio.example/live","expires":"2000-01-01 00:00:00"},
              {"type":"arquivo","media_id":"song","url":"$song","duration":30,"kind":"spot","description":"Spot"}]}}""")

        var a = openPlayer()
        var overlay = a.findViewById<LayoutPlayerView>(R.id.overlayView)
        waitUntil("overlay shown") { overlay.childCount > 0 }
        val root = a.findViewById<ViewGroup>(R.id.rootContainer)
        // A later child is drawn on top, so the overlay must sit after layoutView in the
        // container.
        assertTrue(root.indexOfChild(overlay) > root.indexOfChild(a.findViewById(R.id.layoutView)))
        assertTrue(OverlayManager.state.value!!.layout.audioTrack!!.contents!![2]!!.url!!.startsWith("file://"))

        waitUntil("radio plays reported") { Panel.received("radio_log.php").isNotEmpty() }
        val log = Panel.received("radio_log.php")[0].json()
        assertEquals(token, log.get("token").asString)
        val play = log.getAsJsonArray("plays")[0].asJsonObject
        // The first reported play is the song, with its kind and the overlay's layout id, so the
        // missing file and the expired stream were skipped.
        assertEquals(listOf("song", "spot", "ov1"), listOf("media_id", "kind", "layout_id").map { play.get(it).asString })

        // Restart with the panel unreachable: the overlay comes back from the device.
        controller!!.pause().stop().destroy()
        restartOverlayProcess()
        // The manifest call fails with 503, so the overlay can only come from what the device
        // saved.
        Panel.forceStatus("manifest.php", 503)
        a = openPlayer()
        overlay = a.findViewById(R.id.overlayView)
        waitUntil("overlay restored") { overlay.childCount > 0 }
        assertEquals("ov1", OverlayManager.state.value?.mediaId)
    }

    @Test
    fun pendingRadioPlaysReachThePanelOnceWhenThePlayerIsBlocked() {
        Device.disk()
        Device.network()
        activate()
        Panel.paid = true
        Panel.flagsJson = """{"telemetry_interval_s":1}"""
        Panel.addImage("img1")
        // Neither file is audio: the radio plays s1, fails, and a second later plays s2.
        val songs = listOf("s1", "s2").map { Panel.serveFile("$it.mp3", ByteArray(4096) { b -> b.toByte() }) }
        Panel.setOverlay("ov2", """{"layout_id":"ov2","areas":[],"audio_track":{"contents":[
            {"type":"arquivo","media_id":"s1","url":"${songs[0]}","duration":30,"description":"S1"},
            {"type":"arquivo","media_id":"s2","url":"${songs[1]}","duration":30,"description":"S2"}]}}""")
        openPlayer()
        waitUntil("s1 reported") { Panel.received("radio_log.php").isNotEmpty() }
        waitUntil("s2 played") {
            // Advances the main looper 200 ms per poll, which lets the radio move on from s1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            ShadowLog.getLogsForTag("RadioIndoor").any { it.msg.startsWith("▶") && it.msg.endsWith("S2") }
        }

        Panel.paid = false
        waitUntil("blocked") { StateMachine.state.value is AppState.Blocked }
        waitUntil("s2 reported") { Panel.received("radio_log.php").size >= 2 }
        Device.settle(1_000)
        // A further second of settling must add no third report, and the second batch must hold
        // only s2.
        assertEquals(2, Panel.received("radio_log.php").size)
        val plays = Panel.received("radio_log.php")[1].json().getAsJsonArray("plays")
        assertEquals(listOf("s2"), plays.map { it.asJsonObject.get("media_id").asString })
    }

    /** [seconds] of silence as a 16-bit mono 8 kHz WAV file, which ExoPlayer plays here. */
    private fun wav(seconds: Int) = (8000 * 2 * seconds).let { n ->
        ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The header is 44 bytes and the RIFF size is 36 plus the data length: for 5 s, n is
            // 80000 and the buffer is 80044 bytes.
            put("RIFF".toByteArray()); putInt(36 + n); put("WAVEfmt ".toByteArray()); putInt(16)
            // PCM format 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2 and 16
            // bits per sample.
            putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(n)
        }.array()
    }

    @Test
    fun aNewSequenceAfterAFailedItemStartsAtItsFirstAndAReloadKeepsTheMusicLoweredUnderAVideo() {
        val app = RuntimeEnvironment.getApplication()
        fun track(vararg ids: String) = AudioTrack(ids.map { id ->
            val f = File(app.filesDir, "$id.wav").apply { writeBytes(if (id == "bad") ByteArray(4096) { it.toByte() } else wav(5)) }
            AudioItem("arquivo", id, "file://${f.path}", 30, id, null, null, null)
        }, 100)
        // Titles of the started items, taken after ": " in the ▶ log lines.
        val played = { ShadowLog.getLogsForTag("RadioIndoor").filter { it.msg.startsWith("▶") }.map { it.msg.substringAfter(": ") } }
        val radio = RadioPlayer(app)
        radio.loadTrack(track("bad"), "ov", "baixar", 100)
        waitUntil("bad fails") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ShadowLog.getLogsForTag("RadioIndoor").any { it.msg.startsWith("❌") }
        }
        // Paused, so "a" stays on: only the failed item's retry could move the new sequence on.
        radio.pause()
        radio.loadTrack(track("a", "b"), "ov", "baixar", 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The new sequence started at its first item a, right after the failed bad.
        assertEquals(listOf("bad", "a"), played())

        MuteController.videoPlayingProvider = { true }
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            radio.loadTrack(track("a", "b"), "ov", "baixar", 100)
            val player = RadioPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(radio) as ExoPlayer
            // With a video reported as playing, the reload is expected to leave the radio at
            // volume 0.15.
            assertEquals(0.15f, player.volume, 0.001f)
        } finally {
            // Restores the video provider and releases the player even when an assertion fails.
            MuteController.videoPlayingProvider = { false }
            radio.release()
        }
    }
}
