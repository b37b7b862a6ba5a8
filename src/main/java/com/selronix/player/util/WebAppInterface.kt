package com.selronix.player.util

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.Locale

/**
 * Ponte JavaScript "AndroidTTS" das WebViews de área: a página entrega um texto e o aparelho o
 * fala com o TextToSpeech da plataforma, criado no primeiro uso. Chamada na thread JavaBridge.
 */
class WebAppInterface(private val context: Context) {

    companion object {
        private const val TAG = "WebAppInterface"
    }

    private var tts: TextToSpeech? = null
    private var ready = false
    // Texto pedido antes do motor terminar de iniciar.
    private var pendingText: String? = null

    @JavascriptInterface
    fun speak(text: String?) {
        if (text.isNullOrBlank()) return
        synchronized(this) {
            val engine = tts
            if (engine == null) {
                pendingText = text
                var created: TextToSpeech? = null
                created = TextToSpeech(context) { status -> onInit(created, status) }
                tts = created
                return
            }
            if (!ready) {
                pendingText = text
                return
            }
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "area_tts")
        }
    }

    @JavascriptInterface
    fun stop() {
        synchronized(this) {
            pendingText = null
            if (ready) tts?.stop()
        }
    }

    private fun onInit(engine: TextToSpeech?, status: Int) {
        synchronized(this) {
            // Ignora o aviso de um motor já liberado por shutdown().
            if (engine == null || engine !== tts) return
            if (status != TextToSpeech.SUCCESS) {
                Log.w(TAG, "TextToSpeech indisponível (status $status)")
                return
            }
            val result = engine.setLanguage(Locale("pt", "BR"))
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "pt-BR indisponível no TTS; usando o idioma padrão")
            }
            ready = true
            pendingText?.let { engine.speak(it, TextToSpeech.QUEUE_FLUSH, null, "area_tts") }
            pendingText = null
        }
    }

    /** Para a fala e libera o motor; idempotente. */
    fun shutdown() {
        synchronized(this) {
            pendingText = null
            ready = false
            tts?.let {
                try { it.stop() } catch (_: Exception) {}
                it.shutdown()
            }
            tts = null
        }
    }
}
