package com.selronix.player.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.autostart.AutoStartHelper
import app.autostart.MaintenanceWindow

/**
 * Tela inicial (HOME). Aberta pela manutenção: pede para ser a tela inicial padrão e segue para
 * o player. Como HOME dentro da janela de manutenção: passa para o outro launcher. Fora dela:
 * traz o player.
 */
class TelaInicialActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recriada enquanto espera o resultado do pedido: segue em onActivityResult.
        if (savedInstanceState != null) return
        val asHome = intent?.hasCategory(Intent.CATEGORY_HOME) == true
        when {
            !asHome -> {
                if (AutoStartHelper.requestHome(this, "manutencao")) return
                openPlayer()
            }
            MaintenanceWindow.isCooldownActive(this) && AutoStartHelper.openOtherLauncher(this) -> {
                Log.i(TAG, "HOME na janela de manutenção: outro launcher")
                finish()
            }
            else -> openPlayer()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_HOME) {
            Log.i(TAG, "Pedido de tela inicial: resultado $resultCode (padrão=${AutoStartHelper.isDefaultHome(this)})")
            openPlayer()
        }
    }

    private fun openPlayer() {
        startActivity(Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    companion object {
        private const val TAG = "TelaInicialActivity"
        private const val REQUEST_HOME = 7301
    }
}
