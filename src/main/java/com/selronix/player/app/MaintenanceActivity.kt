/*
 * Builds a maintenance menu in code: a scroll view holding a vertical column where the user picks
 * 15, 30 or 60 minutes and then opens Android settings screens or another launcher. Each path that
 * leaves the app through settings or the launcher first calls MaintenanceWindow.startCooldown with
 * the chosen minutes. The "back" paths go through exitToHome, which calls clearCooldown. The field
 * timeoutMinutes is shared by the click handlers, the duration labels and the description, so any
 * change to it must be followed by refreshing the labels and the description. The companion flag
 * visible is true only between onResume and onPause.
 */
package com.selronix.player.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.autostart.AutoStartHelper
import app.autostart.MaintenanceWindow
import com.selronix.player.monitoring.RemoteLogger
import resources.StringResources

/**
 * Central local de manutenção.
 *
 * Durante 15/30/60 minutos o aplicativo não abre sozinho e o botão Início leva
 * para a tela inicial do próprio Android.
 */
class MaintenanceActivity : AppCompatActivity() {
    /**
     * Starts at 30 and changes only through an accepted intent extra or a duration button.
     */
    private var timeoutMinutes = 30

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0 and fails the check. An extra of 45 is also ignored. In both
        // cases the value stays at 30.
        intent?.getIntExtra("minutes", 0)?.let { requested ->
            if (requested in listOf(15, 30, 60)) {
                timeoutMinutes = requested
            }
        }
        MaintenanceWindow.ensureCooldown(this)
        // Holds the three duration buttons so that updateDurationLabels can mark the chosen one
        // again after each click.
        val labels = mutableListOf<Button>()
        // Converts dp to pixels with the current display density. At a density of 2.0, dp(32)
        // gives 64 px. toInt drops any fraction.
        val dp = { value: Int ->
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value.toFloat(),
                resources.displayMetrics,
            ).toInt()
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(32), dp(24), dp(32), dp(24))
        }

        content.addView(
            TextView(this).apply {
                text = "Manutenção do aparelho"
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
            },
        )
        val appName = getString(StringResources.appName)
        // Built once here. setDescription rewrites it after every duration change because the text
        // includes timeoutMinutes.
        val description = TextView(this).apply {
            setDescription(this, appName)
            setTextColor(Color.parseColor("#B8C0CC"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(20))
        }
        content.addView(description)

        val durationRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        for (minutes in listOf(15, 30, 60)) {
            // Each handler captures the minutes value of its own loop pass. A click only changes
            // the stored duration. The cooldown starts later, when a settings or launcher button
            // is pressed.
            val button = createButton(dp, "$minutes min") {
                timeoutMinutes = minutes
                updateDurationLabels(labels)
                setDescription(description, appName)
            }.apply {
                // updateDurationLabels casts the tag back with as Int, so the tag must stay an
                // Int.
                tag = minutes
                layoutParams = LinearLayout.LayoutParams(dp(130), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(dp(6), dp(4), dp(6), dp(12))
                }
            }
            labels += button
            durationRow.addView(button)
        }
        // The first call marks the duration that came from the intent. With an extra of 60, the
        // label reads "● 60 min".
        updateDurationLabels(labels)
        content.addView(
            TextView(this).apply {
                text = "Tempo para configurar:"
                setTextColor(Color.parseColor("#B8C0CC"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            },
        )
        // The row is added after the caption even though it was built earlier, so the caption
        // appears above the buttons.
        content.addView(durationRow)

        // Fallback order is Wi-Fi, then wireless, then general settings.
        val firstAction = createButton(dp, "Wi-Fi e rede") {
            launchFirstAvailable(
                Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_WIRELESS_SETTINGS,
                Settings.ACTION_SETTINGS,
            )
        }
        content.addView(firstAction)
        content.addView(
            createButton(dp, "Data e hora") {
                launchFirstAvailable(Settings.ACTION_DATE_SETTINGS, Settings.ACTION_SETTINGS)
            },
        )
        content.addView(
            createButton(dp, "Todas as configurações") {
                launchFirstAvailable(Settings.ACTION_SETTINGS)
            },
        )
        content.addView(
            createButton(dp, "Tela inicial do Android") {
                // Starts the cooldown before switching launchers. If openOtherLauncher returns
                // false, launchFirstAvailable starts it again with the same minutes.
                MaintenanceWindow.startCooldown(this, timeoutMinutes)
                logLaunch("launcher")
                if (AutoStartHelper.openOtherLauncher(this)) {
                    finish()
                } else {
                    launchFirstAvailable(Settings.ACTION_SETTINGS)
                }
            },
        )
        // Shown only when the app is not the default home. This path does not start a cooldown.
        if (!AutoStartHelper.isDefaultHome(this)) {
            content.addView(
                createButton(dp, "Usar o $appName como tela inicial") {
                    logLaunch("definir tela inicial")
                    startActivity(Intent(this, TelaInicialActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                },
            )
        }
        content.addView(
            createButton(dp, "Voltar para o $appName") {
                exitToHome()
            },
        )

        val scrollView = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#0E1520"))
            isFillViewport = true
            addView(content)
        }
        setContentView(scrollView)

        // post waits until the view is attached, so D-pad focus lands on the first action. Any
        // error while requesting focus is ignored.
        firstAction.post {
            try {
                if (!firstAction.requestFocus()) {
                    firstAction.requestFocusFromTouch()
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        visible = true
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }

    override fun onBackPressed() {
        exitToHome()
    }

    private fun launchFirstAvailable(vararg actions: String) {
        // Inicia o período de manutenção antes de tentar abrir a tela.
        MaintenanceWindow.startCooldown(this, timeoutMinutes)
        // Tries each action in order. startActivity throws when no activity handles the intent,
        // and the loop moves on to the next one. The first success logs, finishes and returns. If
        // every action fails, only warnings are logged, the activity stays open and the cooldown
        // that was already started remains.
        for (action in actions) {
            try {
                startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                logLaunch(action)
                finish()
                return
            } catch (e: Exception) {
                Log.w(TAG, "Tela indisponível: $action (${e.message})")
            }
        }
    }

    private fun createButton(dp: (Int) -> Int, text: String, onClick: () -> Unit): Button = Button(this).apply {
        this.text = text
        isAllCaps = false
        textSize = 18f
        setTextColor(Color.WHITE)
        isFocusable = true
        background = GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            setColor(Color.parseColor("#1F2A3A"))
        }
        // Recolors the fill of this button's own GradientDrawable. Each button gets a new
        // drawable, so focusing one button does not change the others.
        setOnFocusChangeListener { view, hasFocus ->
            (view.background as? GradientDrawable)?.setColor(
                Color.parseColor(if (hasFocus) "#2F6FED" else "#1F2A3A"),
            )
        }
        setOnClickListener { onClick() }
        // Default width is 420dp. The duration buttons replace it with 130dp in their own apply
        // block.
        layoutParams = LinearLayout.LayoutParams(
            dp(420),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(10) }
        setPadding(dp(16), dp(14), dp(16), dp(14))
    }

    private fun updateDurationLabels(labels: List<Button>) {
        labels.forEach { button ->
            val minutes = button.tag as Int
            // Only the button whose tag equals timeoutMinutes gets the marker prefix.
            val prefix = if (minutes == timeoutMinutes) "● " else ""
            button.text = "$prefix$minutes min"
        }
    }

    private fun setDescription(view: TextView, appName: String) {
        // Reads timeoutMinutes at call time, so a 15-minute choice produces "Durante 15 minutos".
        view.text = buildString {
            append("Durante ")
            append(timeoutMinutes)
            append(" minutos o ")
            append(appName)
            append(" não abrirá sozinho e o botão Início leva à tela inicial do Android. ")
            append("Para voltar antes, abra o ")
            append(appName)
            append(" ou escolha \"Voltar para o ")
            append(appName)
            append("\". Ao religar o aparelho, o ")
            append(appName)
            append(" abre normalmente.")
        }
    }

    /**
     * Logging errors are swallowed so they never block the navigation that follows.
     */
    private fun logLaunch(action: String) {
        try {
            RemoteLogger.log("info", "maintenance", "Modo manutenção local aberto pelo controle ($action)")
        } catch (_: Exception) {
            // Falha no log remoto é ignorada.
        }
    }

    private fun exitToHome() {
        // Libera o marcador de manutenção e volta ao fluxo normal do app.
        MaintenanceWindow.clearCooldown(this)
        // When other activities sit below this one in the task, finishing returns to them.
        // Otherwise SplashActivity starts in a new, cleared task.
        if (!isTaskRoot) {
            finish()
            return
        }
        val intent = Intent(this, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    companion object {
        private const val TAG = "MaintenanceActivity"

        @Volatile
        var visible: Boolean = false
            private set
    }
}
