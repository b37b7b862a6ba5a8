package com.selronix.player.sync

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenSyncTest {

    @Test
    fun serverClockIsAnchoredHalfARoundTripAfterTheStampAndFollowsTheMonotonicClock() {
        val server = System.currentTimeMillis() - 60_000     // device clock one minute ahead
        ScreenSync.onServerTime(server, 400)
        assertTrue(ScreenSync.hasClockFix())
        assertEquals(server + 200, ScreenSync.serverNowMs())
        assertTrue(ScreenSync.clockSkewVsDeviceMs()!! in 59_800L..59_900L)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        ScreenSync.onServerTime(null, 10)                    // no server_time_ms: fix kept
        assertEquals(server + 5_200, ScreenSync.serverNowMs())
    }
}
