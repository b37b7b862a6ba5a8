package app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.selronix.player.app.MaintenanceActivity

/**
 * Shared by all activities: each hide is posted with its button as the token, so a
 * showForDuration call for one activity leaves a hide scheduled for another in place.
 */
object MaintenanceOverlay {

    private const val TAG_MAINTENANCE_BUTTON = "ptv_maintenance_button"
    /**
     * Hide tasks run on the main thread, where view visibility may be changed.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun show(activity: Activity, atTop: Boolean = false, autoFocus: Boolean = false) {
        val button = ensureButton(activity, atTop)
        button.visibility = View.VISIBLE
        if (autoFocus) button.post { requestFocusSafely(button) }
    }

    fun ensureButton(activity: Activity, atTop: Boolean = false): Button {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        // Found by tag, so repeated calls reuse one button per content root. atTop only applies
        // when the button is first created.
        val existing = root.findViewWithTag<Button>(TAG_MAINTENANCE_BUTTON)
        if (existing != null) return existing
        val dp = fun(dp: Int) = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            activity.resources.displayMetrics
        ).toInt()
        // Each button gets its own drawable, so the focus listener recolors only that button.
        val bg = GradientDrawable().apply {
            cornerRadius = dp(24).toFloat()
            setColor(Color.parseColor("#CC1F2A3A"))
            setStroke(dp(1), Color.parseColor("#55FFFFFF"))
        }
        val button = Button(activity).apply {
            tag = TAG_MAINTENANCE_BUTTON
            text = "⚙  Configurações do aparelho"
            isAllCaps = false
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            background = bg
            isFocusable = true
            setPadding(dp(18), dp(10), dp(18), dp(10))
            // Created hidden; show or showForDuration makes it visible.
            visibility = View.GONE
            setOnFocusChangeListener { v, hasFocus ->
                (v.background as? GradientDrawable)?.apply {
                    // Setting the background replaced the default selector, so this color swap is
                    // the only focus cue.
                    setColor(Color.parseColor(if (hasFocus) "#EE2F6FED" else "#CC1F2A3A"))
                }
            }
            setOnClickListener { openMaintenance(activity) }
        }
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            if (atTop) Gravity.TOP or Gravity.END else Gravity.BOTTOM or Gravity.END
        ).apply { setMargins(dp(24), dp(24), dp(24), dp(24)) }

        root.addView(button, lp)
        return button
    }

    fun requestFocusSafely(view: View) {
        try {
            // If normal focus fails, touch-mode focus is tried. Errors are swallowed so showing
            // the button never throws.
            if (!view.requestFocus()) view.requestFocusFromTouch()
        } catch (_: Exception) { }
    }

    /**
     * Trata as teclas de menu/configurações abrindo a tela de manutenção.
     *
     * @return true se o evento foi tratado e consumido.
     */
    fun handleMenuKey(activity: Activity, keyCode: Int): Boolean {
        if (!isMenuKeyCode(keyCode)) return false
        // The key counts as handled even if the launch failed, because openMaintenance swallows
        // errors.
        openMaintenance(activity)
        return true
    }

    /**
     * Verifica se o código de tecla é MENU, GUIDE, INFO ou SETTINGS.
     */
    fun isMenuKeyCode(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_MENU ||
            keyCode == KeyEvent.KEYCODE_GUIDE ||
            keyCode == KeyEvent.KEYCODE_INFO ||
            keyCode == KeyEvent.KEYCODE_SETTINGS
    }

    /**
     * Abre a interface de manutenção (MaintenanceActivity).
     */
    fun openMaintenance(activity: Activity) {
        try {
            activity.startActivity(Intent(activity, MaintenanceActivity::class.java))
        } catch (e: Exception) { }
    }

    /**
     * Mostra o ícone por uma duração limitada (em ms) e garante que
     * não haja múltiplos agendamentos conflitantes.
     */
    fun showForDuration(activity: Activity, durationMs: Long = 10_000L) {
        // Creates the button at the bottom; an existing button keeps the position it was created
        // with.
        val button = ensureButton(activity)
        button.visibility = View.VISIBLE
        button.bringToFront()
        button.requestFocus()

        // Remove agendamento anterior deste botão, se existe
        mainHandler.removeCallbacksAndMessages(button)

        val task = Runnable {
            try {
                button.visibility = View.GONE
            } catch (_: Exception) { }
        }

        // With the default, the button hides 10_000 ms (ten seconds) after the latest call,
        // because each call restarts the count. Once it has run, nothing here holds the button.
        mainHandler.postAtTime(task, button, SystemClock.uptimeMillis() + durationMs)
    }
}
