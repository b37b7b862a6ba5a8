/*
 * Tests PlayerActivity's playback timing, preload failure, pause, loading view and HDMI plug
 * handling under Robolectric at 960x540 dp. Each test adds media to Panel, and openPlayer then
 * stores a token and station id and builds the activity. playFromTop waits until every item is
 * downloaded, then restarts the scheduler so timing is measured from img1. Time moves through
 * idleFor on the paused main-looper clock, and each assertion falls just before or just after an
 * item's duration ends. tearDown pauses, stops and destroys whichever activity was built.
 */
package com.selronix.player.app

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import app.autostart.PreferencesManager
import app.state.AppState
import app.state.StateMachine
import com.selronix.player.R
import com.selronix.player.persistence.AppDatabase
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
import java.io.File
import java.time.Duration
import testsupport.Device
import testsupport.Device.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class PlayerActivityTest {

    private var controller: ActivityController<PlayerActivity>? = null

    @Before
    fun setUp() {
        Device.disk()
        Device.network()
        Panel.start()
        Panel.paid = true
        // Stays Unconfigured here; openPlayer moves to Authenticated only after the token is
        // stored.
        StateMachine.transitionTo(AppState.Unconfigured)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Advances the main-looper clock by ms and runs whatever falls due, with no real waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Activated station (token and id stored, as after login) and the player opened. */
    private fun openPlayer(): PlayerActivity {
        val token = Panel.addStation("123456", stationId = "1001")
        val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
        runBlocking { prefs.setToken(token); prefs.setStationId("1001") }
        StateMachine.transitionTo(AppState.Authenticated)
        controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        return controller!!.get()
    }

    private fun current(a: PlayerActivity) = PlayerActivity.getScheduler(a).currentMediaId

    /** Once all [n] media are downloaded and playing began, restarts the loop from the top (the
     *  first loop may have started with only part of them downloaded). */
    private fun playFromTop(a: PlayerActivity, n: Int, beforeRestart: () -> Unit = {}) {
        val dao = AppDatabase.getInstance(a).appDao()
        val scheduler = PlayerActivity.getScheduler(a)
        // Waits in real time until the scheduler runs and the DAO counts n completed media.
        waitUntil("$n downloaded and playing") { scheduler.isRunning && runBlocking { dao.countCompletedMedia() } == n }
        beforeRestart()
        // Stop then start restarts the loop at img1; beforeRestart runs first, so a file can be
        // removed before the loop begins.
        scheduler.stop()
        scheduler.start()
        waitUntil("img1 on screen") { current(a) == "img1" }
    }

    /**
     * Reads the stored file path of a media row; the !! fails the test when the id has no row.
     */
    private fun fileOf(a: PlayerActivity, id: String) =
        File(runBlocking { AppDatabase.getInstance(a).appDao().getMedia(id)!!.filePath })

    @Test
    fun playsDownloadedMediaInOrderWithDurationsSkipsMissingFileAndLoops() {
        Panel.addMedia("img1", "img1.png", Panel.png(16, 9, 0xFF0000), duration = 3)
        Panel.addMedia("gone", "gone.png", Panel.png(16, 9, 0x00FF00), duration = 3)
        Panel.addMedia("page", "page.html", "<html><body>oi</body></html>".toByteArray(), duration = 4)
        Panel.addMedia("img2", "img2.png", Panel.png(16, 9, 0x0000FF), duration = 5)
        val a = openPlayer()
        // gone's file is deleted after its download completes, so playback must skip it.
        playFromTop(a, 4) { assertTrue(fileOf(a, "gone").delete()) }

        // img1 lasts 3 s: it is still shown at 2.9 s, and at 3.1 s the next item is page, not
        // gone, whose file is missing.
        idleFor(2_900)
        assertEquals("img1", current(a))
        idleFor(200)
        assertEquals("page", current(a))
        // The HTML item plays in a WebView, the first child of webContainer, loaded from a path
        // ending in page.html.
        val web = a.findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("page.html"))
        // page lasts 4 s: still up 3.9 s later and replaced by img2 at 4.1 s; after img2's 5 s the
        // loop returns to img1.
        idleFor(3_900)
        assertEquals("page", current(a))
        idleFor(200)
        assertEquals("img2", current(a))
        idleFor(5_000)
        waitUntil("loop back to img1") { current(a) == "img1" }
    }

    @Test
    fun aPreloadedVideoThatFailedIsSkippedAtOnce() {
        Panel.addMedia("img1", "img1.png", Panel.png(16, 9, 0xFF0000), duration = 3)
        // 16 384 bytes of a counting pattern are not a playable video, so preloading it fails.
        Panel.addMedia("bad", "bad.mp4", ByteArray(16_384) { it.toByte() })
        Panel.addMedia("img2", "img2.png", Panel.png(16, 9, 0x0000FF), duration = 3)
        val a = openPlayer()
        playFromTop(a, 3)
        val player = PlayerActivity.getMediaRenderer(a).player!!
        // Each poll advances the clock 100 ms so the preloading player can report its error while
        // img1 is still current.
        waitUntil("preload failed under img1") { idleFor(100); player.playerError != null }
        assertEquals("img1", current(a))
        // At img1's end the failed video goes by: img2 within img1's 3 s plus a moment.
        idleFor(3_000)
        assertEquals("img2", current(a))
    }

    @Test
    fun pauseHoldsTheCurrentItemAndResumeGoesOn() {
        Panel.addMedia("img1", "img1.png", Panel.png(16, 9, 0xFF0000), duration = 3)
        Panel.addMedia("img2", "img2.png", Panel.png(16, 9, 0x0000FF), duration = 3)
        val a = openPlayer()
        val scheduler = PlayerActivity.getScheduler(a)
        playFromTop(a, 2)

        // Pausing 1 s into img1 freezes it for 10 s of clock. After resume the remaining 2 s run
        // out: still img1 at 1.9 s, img2 at 2.1 s.
        idleFor(1_000)
        scheduler.pause()
        idleFor(10_000)
        assertEquals("img1", current(a))
        assertTrue(scheduler.isPaused)
        scheduler.resume()
        idleFor(1_900)
        assertEquals("img1", current(a))
        idleFor(200)
        assertEquals("img2", current(a))
    }

    @Test
    fun loadingViewShowsItemOfTotalAndPercentWhileDownloadsRunThenPlays() {
        Panel.addMedia("img1", "img1.png", Panel.png(16, 9, 0xFF0000), duration = 3)
        Panel.addMedia("img2", "img2.png", Panel.png(16, 9, 0x0000FF), duration = 3)
        Panel.holdFile("img1.png")
        Panel.holdFile("img2.png")
        val a = openPlayer()
        val loading = a.findViewById<View>(R.id.loadingLayout)
        val details = a.findViewById<TextView>(R.id.loadingDetails)
        val percent = a.findViewById<TextView>(R.id.loadingPercent)
        fun shown() = "${details.text} ${percent.text}"

        // The total counts the rows the downloader has written so far: 1 or 2 here.
        waitUntil("1 de n 0%") { shown().startsWith("1 de ") && shown().endsWith(" 0%") }
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals("Baixando conteúdo…", a.findViewById<TextView>(R.id.loadingText).text.toString())
        // Releasing img1 completes one of two downloads, so the view must read 2 de 2 50%.
        Panel.releaseFile("img1.png")
        waitUntil("2 de 2 50%") { shown() == "2 de 2 50%" }
        Panel.releaseFile("img2.png")
        waitUntil("playing") { current(a) == "img1" }
        // The loading layout is hidden once img1 plays.
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun hdmiUnplugPausesThePlaylistAndPlugResumesIt() {
        Panel.addMedia("img1", "img1.png", Panel.png(16, 9, 0xFF0000), duration = 3)
        val a = openPlayer()
        val scheduler = PlayerActivity.getScheduler(a)
        playFromTop(a, 1)
        // Sends ACTION_HDMI_AUDIO_PLUG with plug state 0 for unplugged and 1 for plugged.
        fun hdmi(state: Int) = a.sendBroadcast(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state))

        idleFor(3_000)
        // The pause is checked only after 10.1 s of clock; after replug, the scheduler must resume
        // within 100 ms.
        hdmi(0)
        idleFor(10_100)
        assertTrue(scheduler.isPaused)
        hdmi(1)
        idleFor(100)
        assertFalse(scheduler.isPaused)
    }
}
