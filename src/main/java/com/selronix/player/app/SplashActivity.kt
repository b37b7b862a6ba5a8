package com.selronix.player.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.autostart.PreferencesManager
import app.state.AppState
import app.state.StateMachine
import kotlinx.coroutines.launch

/**
 * Entrada do app (launcher, boot e reinício): sem token salvo abre a ativação (LoginActivity);
 * com token vai direto ao player.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            val token = PreferencesManager(applicationContext).getToken()
            if (token.isNullOrBlank()) {
                Log.d(TAG, "Sem token salvo, abrindo ativação")
                startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
            } else {
                Log.d(TAG, "Token salvo, abrindo player")
                // The player only moves on from Authenticated, as after a login. A state already
                // past it (restart within the same process) rejects this, which is only logged.
                StateMachine.transitionTo(AppState.Authenticated)
                startActivity(Intent(this@SplashActivity, PlayerActivity::class.java))
            }
            finish()
        }
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
