/*
 * Drives SplashActivity and LoginActivity under Robolectric against Panel to check activation by
 * code, and calls SyncManager directly to check the manifest sync guard. Each test starts Panel
 * and resets StateMachine to Unconfigured first, so a splash with no stored token routes to login.
 * awaitStarted pumps the main looper and dismisses side prompts until an activity in the app's own
 * package starts, and openLogin uses it to chain splash into login. The sync test counts manifest
 * and media requests to show when a sync is skipped and when it runs again.
 */
package com.selronix.player.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.autostart.MediaStorage
import app.autostart.PreferencesManager
import app.download.DownloadManagerFactory
import app.state.AppState
import app.state.StateMachine
import com.selronix.player.R
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.sync.SyncManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Panel
import testsupport.Device

/** Issue 6: activation through Splash/Login against the stand-in, and the manifest sync guard. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Panel.start()
        // StateMachine is called through its name, so its state is shared; each test starts from
        // Unconfigured.
        StateMachine.transitionTo(AppState.Unconfigured)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [a] starts an activity (answering the home request on the way). */
    private fun awaitStarted(a: Activity, timeoutMs: Long = 15_000): Intent {
        // Uses real wall-clock time, idling the main looper once per 20 ms round.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            // A visible permission view is dismissed through its continue-without button, so the
            // prompt cannot stall the loop.
            a.findViewById<View>(R.id.permissionView)?.takeIf { it.visibility == View.VISIBLE }
                ?.let { a.findViewById<Button>(R.id.btnContinueWithout).performClick() }
            val next = shadowOf(a).nextStartedActivity
            // Only an intent into the app's own package is returned; any other started activity is
            // answered with RESULT_CANCELED so the caller carries on.
            if (next?.component?.packageName == app.packageName) return next
            if (next != null) shadowOf(a).receiveResult(next, Activity.RESULT_CANCELED, null)
            Thread.sleep(20)
        }
        // Reached only after the timeout, 15 s by default.
        throw AssertionError("no activity started")
    }

    private fun openLogin(): Activity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = awaitStarted(splash)
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The login activity is built from the exact intent the splash sent, so any extras on it
        // reach login.
        return Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
    }

    @Test
    fun rightCodeStoresTheStationAndTheNextStartSkipsTheFormIntoThePlayerInItsFormato() {
        Panel.addStation("4321", stationId = "77", formato = "VE")
        val login = openLogin()
        val button = login.findViewById<Button>(R.id.loginButton)

        // With the code field empty, a click must send no login.php request and leave the button
        // enabled.
        button.performClick()
        idle()
        assertTrue(button.isEnabled)
        assertTrue(Panel.received("login.php").isEmpty())

        login.findViewById<EditText>(R.id.codeField).setText("4321")
        button.performClick()
        assertEquals(PlayerActivity::class.java.name, awaitStarted(login).component?.className)
        // Nothing else is queued after the player start, so login launches only one activity.
        assertNull(shadowOf(login).nextStartedActivity)
        // The code is sent as the JSON field code; the stored token starting with tok-77- ties it
        // to station 77.
        assertEquals("4321", Panel.received("login.php").single().json().get("code").asString)
        val prefs = PreferencesManager(app)
        runBlocking {
            assertTrue(prefs.getToken()!!.startsWith("tok-77-"))
            assertEquals("77", prefs.getStationId())
        }

        // A second splash, now with a token stored, goes straight to the player and leaves the
        // state machine at Authenticated.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val playerIntent = awaitStarted(splash)
        assertEquals(PlayerActivity::class.java.name, playerIntent.component?.className)
        assertEquals(AppState.Authenticated, StateMachine.state.value)

        // The vertical station plays vertical, with no push from the panel.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent).setup()
        // Station 77 was added with formato VE, and the root container settles at 270 degrees with
        // no push needed.
        Device.waitUntil("vertical screen") { player.get().rootContainer.rotation == 270f }
        player.pause().stop().destroy()
    }

    @Test
    fun wrongCodeShowsThePanelsMessageAndReenablesTheButton() {
        Panel.addStation("4321")
        val login = openLogin()
        val button = login.findViewById<Button>(R.id.loginButton)
        login.findViewById<EditText>(R.id.codeField).setText("9999")
        button.performClick()

        val status = login.findViewById<TextView>(R.id.statusText)
        // The message is polled for up to 10 s; its text must match the panel's rejection and the
        // button returns enabled with its ATIVAR label.
        Device.waitUntil("message shown", 10_000) { status.visibility == View.VISIBLE }
        assertEquals("Código de ativação inválido", status.text.toString())
        assertTrue(button.isEnabled)
        assertEquals("ATIVAR", button.text.toString())
        // Drains every queued started activity and checks that none targets the app's package; no
        // token may be stored.
        assertTrue(generateSequence { shadowOf(login).nextStartedActivity }.none { it.component?.packageName == app.packageName })
        assertNull(runBlocking { PreferencesManager(app).getToken() })
    }

    @Test
    fun syncStoresTheManifestAndQueuesMediaAndTheGuardHoldsUntilInvalidated() = runBlocking {
        Panel.addStation("4321")
        Panel.addImage("m1")
        MediaStorage.invalidateForPermissionChange(app)
        Device.disk()
        val sync = SyncManager(app, DownloadManagerFactory.create(app))
        assertTrue(sync.performLogin("4321").success)
        StateMachine.transitionTo(AppState.Authenticated)

        // Holding m1.png keeps the download in flight, so the state is still Downloading when it
        // is read.
        Panel.holdFile("m1.png")
        sync.syncManifest()
        assertTrue(AppDatabase.getInstance(app).appDao().getManifest()!!.json.contains("\"id\":\"m1\""))
        assertEquals(AppState.Downloading, StateMachine.state.value)
        assertTrue(Panel.awaitRequest("media/m1.png") != null)
        Panel.releaseFile("m1.png")

        // A second sync right away is refused by the guard, so manifest.php is still asked only
        // once.
        sync.syncManifest()
        assertEquals(1, Panel.received("manifest.php").size)

        // After invalidation the sync runs again, and this second request carries last_manifest.
        sync.invalidateSyncGuard()
        sync.syncManifest()
        val again = Panel.received("manifest.php")
        assertEquals(2, again.size)
        assertTrue(again[1].json().has("last_manifest"))
        // The half-second pause gives a duplicate download time to appear; m1 must still have
        // exactly one GET.
        Thread.sleep(500)
        assertEquals(1, Panel.received("media/m1.png").count { it.method == "GET" })
    }
}
