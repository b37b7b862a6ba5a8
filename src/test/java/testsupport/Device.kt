package testsupport

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * What a device has and Robolectric leaves out, and waiting for the app's background work.
 * Robolectric's StatFs reports no free space (DownloadManager then refuses media), and its default
 * network has no internet capability (the app then counts itself offline).
 */
object Device {

    /** A disk at [dir] of [total] blocks ([ShadowStatFs.BLOCK_SIZE] bytes each), [free] of them free. */
    fun disk(dir: File = File("/"), total: Int = 1 shl 20, free: Int = total) =
        ShadowStatFs.registerStats(dir, total, free, free)

    /** The active network reaches the internet, over [transport] (a NetworkCapabilities.TRANSPORT_*) if given. */
    fun network(transport: Int? = null) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (transport != null) shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until [cond] holds; fails after [timeoutMs]. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for [ms], letting background work (HTTP answers, resumed coroutines) finish. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
