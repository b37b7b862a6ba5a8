/*
 * Checks ScreenSync's server clock. A stamp plus a round trip sets a fix that then advances with
 * Robolectric's looper clock, and SslHelper's trust manager judges certificate dates by that
 * clock, not the device's.
 */
package com.selronix.player.sync

import android.os.Looper
import com.selronix.player.util.SslHelper
import okhttp3.tls.HeldCertificate
import stubs.PanelTls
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
        // A 400 ms round trip adds 400 / 2 = 200 ms to the stamp. The equality is exact because
        // Robolectric's clock stands still until the looper is idled.
        assertEquals(server + 200, ScreenSync.serverNowMs())
        assertTrue(ScreenSync.clockSkewVsDeviceMs()!! in 59_800L..59_900L)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Five idled seconds plus the first 200 ms give 5 200, and a null stamp leaves the fix in
        // place.
        ScreenSync.onServerTime(null, 10)                    // no server_time_ms: fix kept
        assertEquals(server + 5_200, ScreenSync.serverNowMs())
    }

    @Test
    fun aChainNotYetValidOnTheDeviceClockIsTrustedOnTheServerClock() {
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        ScreenSync.onServerTime(now + 10 * day, 0)         // device clock ten days behind
        val leaf = HeldCertificate.Builder().signedBy(PanelTls.ca).commonName(PanelTls.HOSTS[0])
            .validityInterval(now + 9 * day, now + 11 * day).build()
        try {
            SslHelper.trustManager.checkServerTrusted(arrayOf(leaf.certificate), "ECDHE_ECDSA")
        } finally {
            ScreenSync.onServerTime(now, 0)
        }
    }
}
