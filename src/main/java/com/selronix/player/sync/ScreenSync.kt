package com.selronix.player.sync

import android.os.SystemClock
import android.util.Log

/**
 * Relógio do servidor: cada resposta com server_time_ms ancora a hora do servidor no
 * elapsedRealtime (monotônico), corrigida por metade do tempo de ida e volta. Assim a hora do
 * servidor segue certa mesmo com o relógio do aparelho errado ou mudando.
 */
object ScreenSync {
    private const val TAG = "ScreenSync"

    private class Fix(val serverMs: Long, val elapsedMs: Long)

    @Volatile private var fix: Fix? = null

    /** serverTimeMs nulo (servidor não mandou) é ignorado; rttMs é o ida e volta monotônico. */
    fun onServerTime(serverTimeMs: Long?, rttMs: Long) {
        if (serverTimeMs == null) return
        // O servidor carimbou a hora em algum ponto da ida e volta: supõe-se o meio.
        fix = Fix(serverTimeMs + rttMs.coerceAtLeast(0L) / 2, SystemClock.elapsedRealtime())
        Log.d(TAG, "Hora do servidor sincronizada (rtt=${rttMs}ms, desvio=${clockSkewVsDeviceMs()}ms)")
    }

    fun hasClockFix(): Boolean = fix != null

    /** Hora atual do servidor; sem sincronização, a do aparelho. */
    fun serverNowMs(): Long {
        val f = fix ?: return System.currentTimeMillis()
        return f.serverMs + (SystemClock.elapsedRealtime() - f.elapsedMs)
    }

    /** Quanto o relógio do aparelho está adiantado (+) ou atrasado (-) em relação ao servidor; null sem sincronização. */
    fun clockSkewVsDeviceMs(): Long? {
        if (fix == null) return null
        return System.currentTimeMillis() - serverNowMs()
    }
}
