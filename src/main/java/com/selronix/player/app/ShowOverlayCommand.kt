package com.selronix.player.app

import android.util.Log

/**
 * Mostra o card de overlay do player (show_overlay).
 * Encaminha os argumentos recebidos (texto, duração, eventType, coverUrl)
 * para a activity na thread UI.
 */
class ShowOverlayCommand(
    private val activity: PlayerActivity
) : ((String, Long, String?, String?) -> Unit) {

    override fun invoke(text: String, duration: Long, eventType: String?, coverUrl: String?) {
        // Callers may be on any thread; off the UI thread this is queued and invoke returns before
        // the overlay shows.
        activity.runOnUiThread {
            try {
                activity.showEventCard(text, duration, eventType, coverUrl)
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Erro mostrando overlay: ${e.message}", e)
            }
        }
    }
}
