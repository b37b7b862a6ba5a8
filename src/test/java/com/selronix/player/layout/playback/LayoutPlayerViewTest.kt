/*
 * Plays Layout objects in LayoutPlayerView on a 960x540 dp mdpi screen, so 1920x1080 layout
 * coordinates are halved. setUp installs a Coil loader whose EventListener records each image
 * request's data, which shows which image items started and in what order. The main looper is
 * advanced by hand to move the layout clock. The tests cover area placement, item rotation, pause
 * and resume, the end callback, and the return of area WebViews to AreaWebViewPool. They also
 * cover hot swapping a layout of unchanged geometry and the WebView settings that block cross-file
 * and mixed-content access. tearDown stops the player, releases the pool and resets Coil so none
 * of this reaches the next test.
 */
package com.selronix.player.layout.playback

import android.app.Activity
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import coil.Coil
import coil.EventListener
import coil.ImageLoader
import coil.request.ImageRequest
import com.selronix.player.layout.models.AreaContent
import com.selronix.player.layout.models.AreaPosition
import com.selronix.player.layout.models.Layout
import com.selronix.player.layout.models.LayoutArea
import com.selronix.player.layout.models.ScreenConfig
import com.selronix.player.layout.models.SyncRules
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class LayoutPlayerViewTest {

    @get:Rule val tmp = TemporaryFolder()

    private lateinit var activity: Activity
    private lateinit var player: LayoutPlayerView
    /**
     * Filled by the Coil listener with each request's data, in start order.
     */
    private val imagesStarted = mutableListOf<String>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Set as Coil's global loader; the assertions on imagesStarted expect the area views'
        // image loads to pass through it.
        Coil.setImageLoader(ImageLoader.Builder(activity).eventListener(object : EventListener {
            override fun onStart(request: ImageRequest) { imagesStarted += request.data.toString() }
        }).build())
        val root = FrameLayout(activity)
        activity.setContentView(root)
        player = LayoutPlayerView(activity)
        // -1 is MATCH_PARENT on both axes, so the player fills the 960x540 root.
        root.addView(player, FrameLayout.LayoutParams(-1, -1))
    }

    @After
    fun tearDown() {
        player.stop()
        // Empties the pool, so a WebView kept by one test is not handed out in the next.
        AreaWebViewPool.releaseAll()
        Coil.reset()
    }

    private fun file(name: String, text: String) = "file://" + tmp.newFile(name).apply { writeText(text) }.absolutePath
    /**
     * The media id is "m_" followed by the URL; the remaining six fields are left null or false.
     */
    private fun item(type: String, url: String, seconds: Int) = AreaContent(type, "m_$url", url, seconds, null, false, null, null, null, null)
    private fun area(id: String, x: Float, y: Float, w: Float, h: Float, vararg items: AreaContent) =
        LayoutArea(id, id, AreaPosition(x, y, w, h), 0, null, null, items.toList())
    /**
     * total is the last SyncRules argument, the layout length in seconds after which the end
     * callback runs.
     */
    private fun layout(total: Long, vararg areas: LayoutArea) =
        Layout("l1", "L", "1", 0, true, ScreenConfig("1920x1080", "landscape", "H"), SyncRules("", true, true, total), areas.toList())
    /**
     * Moves the main looper's clock forward by ms, running everything that falls due on the way.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Each area is an AreaPlayerView child whose areaKey is "area_" followed by the area id.
     */
    private fun areaView(id: String) = (0 until player.childCount).map { player.getChildAt(it) as AreaPlayerView }.first { it.areaKey == "area_$id" }
    /**
     * The area's first WebView child, or null when it has none.
     */
    private fun webOf(id: String) = areaView(id).let { v -> (0 until v.childCount).map { v.getChildAt(it) }.filterIsInstance<WebView>().firstOrNull() }

    @Test
    fun playsAreasOnTheLayoutClockAndHandsTheWebViewBack() {
        val img1 = file("a.png", "x"); val img2 = file("b.png", "y")
        val page = file("page.html", "<html><body>oi</body></html>")
        val wrapper = file("wrap.html", "<div class=\"slideshow-container\"><iframe src=\"https://signage.test/real\"></iframe></div>")
        var ended = false
        // The layout lasts 6 s: the images run 2 s and 3 s and then loop, the web items run 3 s
        // each, and the 10 s video outlasts the layout.
        player.start(layout(6,
            area("img", 0f, 0f, 960f, 540f, item("IMAGE", img1, 2), item("IMAGE", img2, 3)),
            area("web", 960f, 0f, 960f, 540f, item("WEB", page, 3), item("WEB", wrapper, 3)),
            area("vid", 0f, 540f, 1920f, 540f, item("VIDEO", file("v.mp4", "no video"), 10)),
        )) { ended = true }
        shadowOf(Looper.getMainLooper()).idle()

        // Áreas nas posições escaladas (1920x1080 -> 960x540).
        val p = areaView("web").layoutParams as FrameLayout.LayoutParams
        // The web area at x 960 with 960x540 size becomes 480, 0, 480, 270; the video area's y of
        // 540 becomes 270.
        assertEquals(listOf(480, 0, 480, 270), listOf(p.leftMargin, p.topMargin, p.width, p.height))
        assertEquals(270, (areaView("vid").layoutParams as FrameLayout.LayoutParams).topMargin)
        val web = webOf("web")!!
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // At time zero only the first image has started.
        assertEquals(listOf(img1), imagesStarted)

        idleFor(2100)
        // After 2.1 s the 2 s item has given way to img2.
        assertEquals(listOf(img1, img2), imagesStarted)
        // A pausa segura o relógio: 10 s parados não encerram o layout nem trocam itens.
        player.pauseAreas()
        idleFor(10_000)
        player.resumeAreas()
        assertFalse(ended)
        idleFor(3100)
        // Played time is now 2.1 + 3.1 = 5.2 s, the pause not counting. img2 ended at 5 s and the
        // area looped back to img1. The web area's second item is expected to load its iframe's
        // src rather than the wrapper file.
        assertEquals(listOf(img1, img2, img1), imagesStarted)
        assertEquals("https://signage.test/real", shadowOf(web).lastLoadedUrl)

        idleFor(1000)
        // One more second brings played time to 6.2 s, past the 6 s total, so the end callback has
        // run.
        assertTrue(ended)
        // The WebView is detached from its area once the layout ends.
        assertNull(web.parent)
        // Devolvida ao pool: a mesma chave recebe a mesma WebView.
        assertSame(web, AreaWebViewPool.acquire("area_web", activity).webView)
    }

    @Test
    fun hotSwapWithSameGeometryKeepsViewsAndRunningItem() {
        val img1 = file("a.png", "x"); val img2 = file("b.png", "y")
        val page1 = file("p1.html", "<p>1</p>"); val page2 = file("p2.html", "<p>2</p>")
        // Both items last 10 s in a 30 s layout, so nothing rotates while the swap is checked.
        player.start(layout(30, area("img", 0f, 0f, 960f, 1080f, item("IMAGE", img1, 10)),
            area("web", 960f, 0f, 960f, 1080f, item("WEB", page1, 10)))) {}
        shadowOf(Looper.getMainLooper()).idle()
        val views = (0 until player.childCount).map { player.getChildAt(it) }
        val web = webOf("web")!!

        // Same areas and positions with new items, so the swap is accepted.
        assertTrue(player.tryHotSwap(layout(30, area("img", 0f, 0f, 960f, 1080f, item("IMAGE", img1, 10), item("IMAGE", img2, 2)),
            area("web", 960f, 0f, 960f, 1080f, item("WEB", page2, 10)))))
        idleFor(300)
        // The same child views remain, img1 is not started again, and the same WebView now shows
        // page2.
        assertEquals(views, (0 until player.childCount).map { player.getChildAt(it) })
        assertEquals(listOf(img1), imagesStarted)
        assertSame(web, webOf("web"))
        assertEquals(page2, shadowOf(web).lastLoadedUrl)

        // The img area's width changes from 960 to 900, so the swap is refused.
        assertFalse(player.tryHotSwap(layout(30, area("img", 0f, 0f, 900f, 1080f, item("IMAGE", img1, 10)),
            area("web", 960f, 0f, 960f, 1080f, item("WEB", page2, 10)))))
    }

    @Test
    fun areaPagesReachNeitherOtherFilesNorOtherOriginsNorMixedContent() {
        player.start(layout(30, area("web", 0f, 0f, 1920f, 1080f, item("WEB", file("p.html", "<p>1</p>"), 10)))) {}
        shadowOf(Looper.getMainLooper()).idle()
        val settings = webOf("web")!!.settings
        // Neither file-URL access setting may be on, and mixed content must never be allowed.
        assertFalse(settings.allowFileAccessFromFileURLs || settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
    }
}
