/*
 * Routes remote-control keys to callbacks held in fields: handleBackKey acts only in television UI
 * mode, and attachPlayerView installs a key listener that maps D-pad left, right and select keys
 * to onLeft, onRight and onSelect. The listener reads the fields on each press, so callbacks may
 * be set before or after attaching.
 */
package app.ui

import android.app.Activity
import android.view.KeyEvent
import androidx.media3.ui.PlayerView

class TVNavController(private val activity: Activity) {

    private val TAG = "TVNavController"
    private var playerView: PlayerView? = null

    // Callbacks (externos)
    private var onBack: (() -> Boolean)? = null
    private var onSelect: (() -> Unit)? = null
    var onLeft: (() -> Unit)? = null
    var onRight: (() -> Unit)? = null

    /** Retorna true se for Android TV */
    fun isTelevision(): Boolean {
        val mode = activity.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_TYPE_MASK
        return mode == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Trata completamente a tecla BACK.
     * Retorna true se o evento foi consumido.
     */
    fun handleBackKey(keyCode: Int, event: KeyEvent, manualClose: Boolean): Boolean {
        // Outside television mode BACK is never consumed here, so the activity's default handling
        // runs.
        if (!isTelevision()) return false

        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // With manualClose set, the press is consumed without calling onBack.
            if (manualClose) return true  // já tratado antes
            // With no onBack callback, the event stays unconsumed.
            return onBack?.invoke() ?: false
        }
        return false
    }

    fun setOnBack(callback: (() -> Boolean)?) {
        this.onBack = callback
    }

    fun setOnSelect(callback: (() -> Unit)?) {
        this.onSelect = callback
    }

    fun attachPlayerView(view: PlayerView) {
        playerView = view

        view.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // These keys are consumed even when their callback is null, while their ACTION_UP
            // events return false above.
            when (keyCode) {

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    onLeft?.invoke()
                    true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    onRight?.invoke()
                    true
                }

                // OK / DPAD CENTER não pausa o vídeo; apenas executa onSelect.
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    onSelect?.invoke()
                    true
                }

                else -> false
            }
        }
    }
}
