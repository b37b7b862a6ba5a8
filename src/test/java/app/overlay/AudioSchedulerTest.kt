/*
 * Checks AudioScheduler.nextPlayableIndex. The search starts after the current index and wraps
 * round. It skips items in error back-off, items outside their start/expiry window and items the
 * playable check rejects.
 */
package app.overlay

import com.selronix.player.camada.AudioItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioSchedulerTest {

    /**
     * A fixed clock in epoch milliseconds, passed as now to every call.
     */
    private val now = 1_700_000_000_000L
    private fun item(id: String, start: String? = null, expires: String? = null) =
        AudioItem("arquivo", id, "file:///$id.mp3", 60, id, null, start, expires)
    private fun next(items: List<AudioItem>, index: Int, errorUntil: Map<Int, Long> = emptyMap(),
                     playable: (AudioItem) -> Boolean = { true }) =
        AudioScheduler.nextPlayableIndex(items, index, now, errorUntil, playable)

    @Test
    fun picksInOrderFromTheNextIndexAndWrapsWithTheCurrentLast() {
        val abc = listOf(item("a"), item("b"), item("c"))
        assertEquals(0, next(abc, -1))
        assertEquals(1, next(abc, 0))
        // From the last index the search wraps to 0.
        assertEquals(0, next(abc, 2))
        // Only the current one is playable: it repeats; nothing playable: -1.
        assertEquals(1, next(abc, 1) { it.mediaId == "b" })
        assertEquals(-1, next(abc, 1) { false })
        assertEquals(-1, next(emptyList(), -1))
    }

    @Test
    fun skipsBackOffOutsideTheWindowAndUnplayableItems() {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Start and expiry are given as formatted local time, as epoch seconds and as epoch
        // milliseconds, and each form is read as a point in time.
        val items = listOf(
            item("backoff"),
            item("future", start = fmt.format(Date(now + 60_000))),
            item("expired", expires = ((now - 1_000) / 1000).toString()),   // epoch seconds
            item("missing"),
            item("ok", start = (now - 1).toString(), expires = fmt.format(Date(now + 60_000))),
        )
        // A back-off ending one millisecond after now still excludes item 0, while one ending
        // exactly at now no longer does.
        val backOff = mapOf(0 to now + 1)
        val hasFile: (AudioItem) -> Boolean = { it.mediaId != "missing" }
        // Only ok remains, since backoff, future, expired and missing are each ruled out.
        assertEquals(4, next(items, -1, backOff, hasFile))
        // From "ok", the next candidate is "backoff" again once its back-off has passed.
        assertEquals(0, next(items, 4, mapOf(0 to now), hasFile))
        // expires is exclusive, start inclusive.
        assertEquals(-1, next(listOf(item("x", expires = now.toString())), -1))
        assertEquals(0, next(listOf(item("x", start = now.toString())), -1))
    }
}
