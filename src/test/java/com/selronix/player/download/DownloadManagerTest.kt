/*
 * Drives SyncManager and the download manager against Panel, with real Room rows read back through
 * row(). setUp gives each test a station token, freshly resolved media folders with limited free
 * space, and its own SyncManager. syncNow always calls invalidateSyncGuard before syncManifest.
 * The tests cover completed downloads and their files, and layout content rewritten to local file
 * URLs. They also cover progress and download_status.php reports, checksum and network failures
 * with their retry counts and backoff, cleanup of media dropped from the manifest, and
 * LayoutParser's handling of partial or invalid JSON.
 */
package com.selronix.player.download

import android.content.Context
import app.autostart.MediaStorage
import app.autostart.PreferencesManager
import app.download.DownloadManagerFactory
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.SyncManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import parser.LayoutParser
import stubs.Panel
import testsupport.Device
import testsupport.Device.waitUntil

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {

    /**
     * A getter, so every use reads the application of the test that is currently running.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Also a getter; each call asks AppDatabase.getInstance for the DAO of the current context.
     */
    private val dao get() = AppDatabase.getInstance(ctx).appDao()
    private lateinit var sync: SyncManager

    @Before
    fun setUp() {
        Panel.start()
        val token = Panel.addStation("123456", stationId = "1001")
        runBlocking { PreferencesManager(ctx).setToken(token) }
        // MediaStorage is a process object: pick this test's folders; 1 GiB free on the media disk.
        MediaStorage.invalidateForPermissionChange(ctx)
        Device.disk(MediaStorage.getMediaDir(ctx), 262_144)
        sync = SyncManager(ctx, DownloadManagerFactory.create(ctx))
    }

    /**
     * The guard is invalidated before every sync; the removal test syncs twice and expects the
     * second sync to act on the reduced manifest.
     */
    private fun syncNow() = runBlocking { sync.invalidateSyncGuard(); sync.syncManifest() }

    /**
     * Null means there is no row for that id; the waits poll this until the status they want
     * appears.
     */
    private fun row(id: String): MediaCache? = runBlocking { dao.getMedia(id) }

    /**
     * Each download_status.php body reduced to a (media_id, status) pair, in the order Panel
     * received them.
     */
    private fun statuses(): List<Pair<String, String>> = Panel.received("download_status.php")
        .map { it.json() }.map { it["media_id"].asString to it["status"].asString }

    @Test
    fun manifestWithTwoMediaAndALayoutIsStoredRecordedAndReported() {
        // The area image gets its own URL and is referenced only from the layout JSON, so the sync
        // has to fetch it as part of the layout.
        val area = Panel.serveFile("area.png", Panel.png(8, 8, 0x00FF00))
        Panel.addImage("11")
        Panel.addImage("12", rgb = 0xFF0000)
        // Media 13 is a layout whose single area holds one IMAGE at the served URL, 10 s long.
        Panel.addLayout("13", """{"layout_id":"L1","name":"Tela","version":"1","priority":1,"active":true,
            "screen_config":{"resolution":"1920x1080","orientation":"landscape","formato":"H"},
            "sync_rules":{"master_area":"a1","sync_start":true,"loop_layout":true,"total_duration":30},
            "areas":[{"area_id":"a1","name":"A","position":{"x":0,"y":0,"width":960,"height":1080},"z_index":0,
            "contents":[{"type":"IMAGE","media_id":"c1","url":"$area","duration":10}]}]}""")

        syncNow()
        // The layout row must reach completed alongside the two images.
        waitUntil("3 completed") { listOf("11", "12", "13").all { row(it)?.status == "completed" } }

        val mediaDir = MediaStorage.getMediaDir(ctx)
        for (id in listOf("11", "12")) {
            val file = File(row(id)!!.filePath)
            assertEquals(mediaDir, file.parentFile)
            // Without rgb, addImage is expected to serve a 64x36 PNG of 0x3366CC, and media 12 is
            // in its own colour; the bytes on disk must match exactly.
            assertTrue(Panel.png(64, 36, if (id == "12") 0xFF0000 else 0x3366CC).contentEquals(file.readBytes()))
        }
        val layoutFile = File(row("13")!!.filePath)
        assertEquals(mediaDir, layoutFile.parentFile)
        val url = LayoutParser.parse(layoutFile.readText(), "13", 0).single().areas[0].contents[0].url!!
        assertTrue(url, url.startsWith("file://"))
        val local = File(url.removePrefix("file://"))
        assertEquals(MediaStorage.getLayoutsDir(ctx), local.parentFile)
        assertTrue(Panel.png(8, 8, 0x00FF00).contentEquals(local.readBytes()))

        val dm = DownloadManagerFactory.create(ctx)
        // A manager created after the sync is expected to already report that sync's final
        // progress value.
        waitUntil("progress") { dm.downloadProgress.value == DownloadManager.DownloadProgress(0, 0, 3, 1f) }
        waitUntil("reports") { statuses().count { it.second == "completed" } == 3 }
        // Each of the three media must also have been reported pending first.
        assertEquals(setOf("11", "12", "13"), statuses().filter { it.second == "pending" }.map { it.first }.toSet())
        val done = Panel.received("download_status.php").map { it.json() }.first { it["media_id"].asString == "11" && it["status"].asString == "completed" }
        // file_size in media 11's completed report equals the length of the file on disk.
        assertEquals(File(row("11")!!.filePath).length(), done["file_size"].asLong)
    }

    @Test
    fun wrongChecksumRetriesThenEndsInAFailedRowAndIsReported() {
        Panel.addImage("21")
        // addImage registers the manifest entry first; serveFile then replaces only the bytes
        // served.
        Panel.serveFile("21.png", Panel.png(64, 36, 0x000000)) // other bytes than the manifest's md5

        syncNow()
        // A longer wait than the default, leaving room for three attempts before the row turns
        // failed_permanent.
        waitUntil("failed row", 45_000) { row("21")?.status == "failed_permanent" }

        // Exactly three fetches are made, and no file with the bad bytes is left in the media
        // folder.
        assertEquals(3, Panel.received("media/21.png").size)
        assertFalse(File(MediaStorage.getMediaDir(ctx), "21.png").exists())
        waitUntil("3 failure reports") { Panel.received("download_status.php").count { it.json()["status"].asString == "failed" } == 3 }
        val failure = Panel.received("download_status.php").map { it.json() }.last { it["status"].asString == "failed" }
        // The last failure report carries error_type download_error and retry_count 3, matching
        // the three fetches.
        assertEquals("download_error", failure["error_type"].asString)
        assertEquals(3, failure["retry_count"].asInt)
    }

    @Test
    fun networkFailureRetriesAfterABackoff() {
        Panel.addImage("41")
        // The media URL answers 503 until this is lifted below, so the first fetch fails at the
        // network level.
        Panel.forceStatus("media/41.png", 503)

        syncNow()
        assertTrue(Panel.awaitRequest("media/41.png") != null)
        // The time is taken after the first request has arrived, so the difference below measures
        // the gap until the retry.
        val first = System.currentTimeMillis()
        waitUntil("error row") { row("41")?.status == "error" }
        // With the 503 lifted, the retry (the second request, n = 2) can succeed.
        Panel.forceStatus("media/41.png", null)
        assertTrue(Panel.awaitRequest("media/41.png", timeoutMs = 20_000, n = 2) != null)
        // Network backoff: at least 10 s with -20 % jitter.
        assertTrue(System.currentTimeMillis() - first >= 7_500)
        waitUntil("completed") { row("41")?.status == "completed" }
        // The first failure is reported as network_error, unlike the checksum path's
        // download_error.
        assertEquals("network_error", Panel.received("download_status.php").map { it.json() }
            .first { it["status"].asString == "failed" }["error_type"].asString)
    }

    @Test
    fun mediaRemovedFromTheManifestHasItsFileAndRowCleanedUpAndTheKeptOneIsReportedCompletedAgain() {
        Panel.addImage("31")
        Panel.addImage("32")
        syncNow()
        waitUntil("2 completed") { row("31")?.status == "completed" && row("32")?.status == "completed" }
        // The path is read while the row still exists; after the second sync the row is gone.
        val gone = File(row("32")!!.filePath)

        Panel.removeMedia("32")
        syncNow()

        // Both the row and the file must be gone as soon as syncManifest returns, with no wait.
        assertEquals(null, row("32"))
        assertFalse(gone.exists())
        assertTrue(File(row("31")!!.filePath).exists())
        // The new grid reports 31 pending, and then completed: it is on the device, not fetched again.
        waitUntil("31 completed twice") { statuses().count { it == "31" to "completed" } == 2 }
        assertEquals("31" to "completed", statuses().last { it.first == "31" })
        // 31.png is fetched once across both syncs.
        assertEquals(1, Panel.received("media/31.png").size)
    }

    @Test
    fun layoutParserReadsBothShapesStampsTheSourceAndNeverThrows() {
        val bare = """{"layout_id":"L","areas":[{"area_id":"a","position":{"x":0,"y":0,"width":1,"height":1}},
            {"area_id":"nopos"}]}"""
        // A bare object gives one layout, stamped with m9 at position 4. The area without a
        // position is dropped, and the missing screen_config and sync_rules fall back to an empty
        // formato and a total duration of 0.
        val parsed = LayoutParser.parse(bare, "m9", 4).single()
        assertEquals("m9" to 4, parsed.sourceMediaId to parsed.sourceMediaPosition)
        assertEquals(listOf("a"), parsed.areas.map { it.areaId })
        assertEquals("", parsed.screenConfig.formato)
        assertEquals(0L, parsed.syncRules.totalDuration)

        // Under "layouts", the entry without areas is left out, so only L remains.
        val wrapped = LayoutParser.parse("""{"layouts":[$bare,{"layout_id":"sem areas"}]}""", "m9", 0)
        assertEquals(listOf("L"), wrapped.map { it.layoutId })
        // Text that is not JSON, and an array of numbers, each give an empty list rather than an
        // exception.
        assertTrue(LayoutParser.parse("{not json", "m9", 0).isEmpty())
        assertTrue(LayoutParser.parse("[1,2]", "m9", 0).isEmpty())
    }
}
