/*
 * Checks that WebAppInterface holds text given to speak until its TextToSpeech engine reports
 * ready, speaks it then, and shuts the engine down.
 */
package com.selronix.player.util

import android.speech.tts.TextToSpeech
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {

    @Test
    fun speaksTextHandedBeforeTheEngineIsReadyAndShutsItDown() {
        // Clears earlier shadow state so the last instance read below is the one the bridge
        // created.
        ShadowTextToSpeech.reset()
        val bridge = WebAppInterface(RuntimeEnvironment.getApplication())
        bridge.speak("Bom dia")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Nothing is spoken yet because the engine has not signalled init.
        assertNull(shadowOf(tts).lastSpokenText)
        // O motor avisa que iniciou (na plataforma, de forma assíncrona).
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Bom dia", shadowOf(tts).lastSpokenText)

        bridge.shutdown()
        assertTrue(shadowOf(tts).isShutdown)
    }
}
