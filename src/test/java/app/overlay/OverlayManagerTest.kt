/*
 * Exercises OverlayManager's process-wide state across simulated restarts. restartOverlayProcess
 * resets its static fields by reflection. The test then feeds an overlay whose layout file is
 * already in the media cache and waits on the state flow for the built overlay. It restores that
 * overlay from saved preferences and checks that a repeat is not prepared again. A new version is
 * prepared, and a null overlay clears everything.
 */
package app.overlay

import android.content.Context
import app.download.DownloadManagerFactory
import com.selronix.player.camada.OverlayInfo
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.api.MediaItem
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** A new process for OverlayManager: its state as at start-up (test-only, by reflection). */
internal fun restartOverlayProcess() {
    // The running overlay job is cancelled first so it cannot write state after the reset.
    val c = OverlayManager::class.java
    // These are static fields, hence get and set with a null receiver.
    fun field(name: String) = c.getDeclaredField(name).apply { isAccessible = true }
    (field("overlayJob").get(null) as Job?)?.cancel()
    listOf("overlayJob", "currentVersion", "currentMediaId").forEach { field(it).set(null, null) }
    field("started").set(null, false)
    @Suppress("UNCHECKED_CAST")
    (field("_state").get(null) as MutableStateFlow<Any?>).value = null
}

@RunWith(RobolectricTestRunner::class)
class OverlayManagerTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Polls the state every 20 ms and fails after 10 s.
     */
    private fun awaitState(what: String, cond: (OverlayManager.Ativa?) -> Boolean): OverlayManager.Ativa? {
        val end = System.currentTimeMillis() + 10_000
        while (!cond(OverlayManager.state.value)) {
            check(System.currentTimeMillis() < end) { "timeout: $what" }
            Thread.sleep(20)
        }
        return OverlayManager.state.value
    }

    /**
     * Counts "preparando" log lines of tag CamadaFixa, and each preparation of an overlay adds
     * one.
     */
    private fun preparing() = ShadowLog.getLogsForTag("CamadaFixa").count { "preparando" in it.msg }

    @Test
    fun restoresAfterRestartKeepsTheSameVersionAndFollowsNewOnes() {
        restartOverlayProcess()
        val layoutJson = """{"layout_id":"L1","areas":[{"area_id":"a1","position":{"x":0,"y":0,"width":100,"height":50},
            "contents":[{"type":"IMAGE","url":"file:///x.png","duration":5}]}],
            "audio_track":{"volume":80,"contents":[{"type":"stream","url":"https://radio.example/s"}]}}"""
        val file = File(ctx.filesDir, "ov1.json").apply { writeText(layoutJson) }
        runBlocking {
            // Caches ov1 as a completed download pointing at the written file, so the layout is
            // found on the device.
            AppDatabase.getInstance(ctx).appDao().saveMedia(MediaCache("ov1", file.name, file.path, file.length(),
                file.length(), "completed", 1L, null, 1, null, false, "", "2025-01-01 10:00:00", 0))
        }
        // No explicit version: the version is layoutVersion|updatedAt.
        val info = OverlayInfo(MediaItem("ov1", "", moduleId = 101, layoutVersion = 1,
            updatedAt = "2025-01-01 10:00:00", layoutJson = layoutJson), "pausar", 150, null)
        val dm = DownloadManagerFactory.create(ctx)

        // The 150 given in OverlayInfo is expected back as volume 100, and area a1 as cx_a1.
        OverlayManager.updateOverlay(ctx, info, dm)
        val shown = awaitState("built") { it != null }!!
        assertEquals(listOf("cx_a1"), shown.layout.areas.map { it.areaId })
        assertEquals("pausar", shown.audioMode)
        assertEquals(100, shown.volume)
        assertEquals(1, shown.layout.audioTrack?.contents?.size)

        // After a restart, the saved info (Gson round trip) rebuilds the same overlay without the panel.
        restartOverlayProcess()
        OverlayManager.restoreFromPrefs(ctx)
        // assertEquals compares the whole restored Ativa with the first one.
        assertEquals(shown, awaitState("restored") { it != null })
        // The next manifest with the same overlay does not prepare it again.
        val before = preparing()
        OverlayManager.updateOverlay(ctx, info, dm)
        // With the same version, the preparing count does not grow.
        assertEquals(before, preparing())

        // A new version is prepared and shown; no overlay clears it and the saved info.
        OverlayManager.updateOverlay(ctx, info.copy(version = "v2"), dm)
        // Version v2 differs, so exactly one more preparation is logged.
        assertEquals(before + 1, preparing())
        awaitState("v2") { it?.version == "v2" }
        OverlayManager.updateOverlay(ctx, null, dm)
        assertNull(OverlayManager.state.value)
        // Clearing also removes the info key from the camada_fixa preferences that
        // restoreFromPrefs reads.
        assertTrue(ctx.getSharedPreferences("camada_fixa", Context.MODE_PRIVATE).getString("info", null) == null)
    }
}
