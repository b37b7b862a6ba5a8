/*
 * Checks MaintenanceActivity and TelaInicialActivity under Robolectric. Results are read from the
 * activities they start and from MaintenanceWindow's cooldown. Buttons are found by their label
 * through a recursive walk of the decor view, so the tests depend on the exact shown texts. The
 * second test first registers another launcher as a default HOME handler, so the hand-over path
 * has a target to resolve.
 */
package com.selronix.player.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.autostart.MaintenanceWindow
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

/** The maintenance screen and the HOME activity. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceFlowTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    @Before
    fun setUp() {
        // Each test starts with Settings.Global BOOT_COUNT at 1, for code under test that reads
        // it.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
    }

    /**
     * Depth-first search: returns this view when it is a Button with exactly that text, else the
     * first match among its children in order, else null.
     */
    private fun View.button(text: String): Button? = when {
        this is Button && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).button(text) }
        else -> null
    }

    /**
     * The !! throws when no button has the label, failing the test at the click.
     */
    private fun Activity.click(text: String) = window.decorView.button(text)!!.performClick()

    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    @Test
    fun maintenanceKeepsTheChosenMinutesOpensSettingsAndBackReturnsToThePlayer() {
        val m = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
        // Picking 15 min and then date settings starts ACTION_DATE_SETTINGS and finishes the
        // screen. It leaves 15 × 60 000 = 900 000 ms of cooldown, exact because the clock does not
        // move.
        m.click("15 min")
        m.click("Data e hora")
        assertEquals(Settings.ACTION_DATE_SETTINGS, started(m).action)
        assertEquals(15 * 60_000L, MaintenanceWindow.getCooldownRemaining(app))
        assertTrue(m.isFinishing)

        val back = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
        // As task root, back ends the cooldown and starts SplashActivity.
        shadowOf(back).setIsTaskRoot(true)
        @Suppress("DEPRECATION") back.onBackPressed()
        assertFalse(MaintenanceWindow.isCooldownActive(app))
        assertEquals(SplashActivity::class.java.name, started(back).component?.className)
    }

    @Test
    fun homeScreenAsksToBeDefaultHandsOverInTheWindowAndOtherwiseOpensThePlayer() {
        // Another launcher is the default home.
        val other = ComponentName("com.other.launcher", "com.other.launcher.Home")
        val pm = shadowOf(app.packageManager)
        // The other launcher is exported and answers MAIN with HOME and DEFAULT, so a HOME intent
        // can resolve to it.
        pm.addOrUpdateActivity(pm.addActivityIfNotPresent(other).apply { exported = true })
        pm.addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        // From the maintenance screen: asks to be the default home (7301), then the player.
        val asked = Robolectric.buildActivity(TelaInicialActivity::class.java).create().get()
        val request = shadowOf(asked).nextStartedActivityForResult
        assertEquals(7301, request.requestCode)
        shadowOf(asked).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(SplashActivity::class.java.name, started(asked).component?.className)

        // HOME inside a maintenance window: the other launcher.
        MaintenanceWindow.startCooldown(app, 15)
        val inWindow = Robolectric.buildActivity(TelaInicialActivity::class.java, Intent(home)).create().get()
        assertEquals("com.other.launcher.Home", started(inWindow).component?.className)
        assertTrue(inWindow.isFinishing)

        // HOME outside it: the player.
        MaintenanceWindow.clearCooldown(app)
        val outside = Robolectric.buildActivity(TelaInicialActivity::class.java, Intent(home)).create().get()
        assertEquals(SplashActivity::class.java.name, started(outside).component?.className)
    }
}
