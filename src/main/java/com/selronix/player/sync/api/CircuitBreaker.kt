package com.selronix.player.sync.api

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Disjuntor das chamadas da API: depois de [FAILURE_THRESHOLD] falhas seguidas (erro de rede ou
 * HTTP 5xx) abre por [OPEN_COOLDOWN_MS] e responde 503 sem ir ao servidor. Passado o tempo, deixa
 * uma chamada de teste passar (meio aberto): sucesso fecha, falha abre de novo.
 *
 * Nunca responde 404 nem outro 4xx: o heartbeat trata 404 como "telemetry.php ausente" e o
 * RemoteLogger descarta o lote num 4xx.
 */
class CircuitBreaker : Interceptor {

    private enum class State { CLOSED, OPEN, HALF_OPEN }

    private var state = State.CLOSED
    private var consecutiveFailures = 0
    private var openedAt = 0L

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!admit()) {
            Log.d(TAG, "Circuito aberto: ${chain.request().url.encodedPath} não enviado")
            return Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(503)
                .message("Circuit open")
                .body("{}".toResponseBody("application/json".toMediaType()))
                .build()
        }
        val response = try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            // Cancelada pelo chamador: não diz nada sobre o servidor.
            if (chain.call().isCanceled()) release() else onResult(false)
            throw e
        }
        onResult(response.code < 500)
        return response
    }

    /** true = a chamada pode seguir; false = responder 503 sem enviar. */
    @Synchronized
    private fun admit(): Boolean {
        when (state) {
            State.CLOSED -> return true
            // Só uma chamada de teste por vez.
            State.HALF_OPEN -> return false
            State.OPEN -> {
                if (SystemClock.elapsedRealtime() - openedAt in 0 until OPEN_COOLDOWN_MS) return false
                state = State.HALF_OPEN
                Log.i(TAG, "Meio aberto: chamada de teste")
                return true
            }
        }
    }

    /** Chamada de teste cancelada: a próxima chamada testa de novo. */
    @Synchronized
    private fun release() {
        if (state == State.HALF_OPEN) state = State.OPEN
    }

    @Synchronized
    private fun onResult(success: Boolean) {
        if (success) {
            if (state != State.CLOSED) Log.i(TAG, "Circuito fechado")
            state = State.CLOSED
            consecutiveFailures = 0
            return
        }
        // Só um sucesso zera a contagem: a chamada de teste que falha já passou do limite.
        consecutiveFailures++
        if (consecutiveFailures >= FAILURE_THRESHOLD) {
            if (state != State.OPEN) Log.w(TAG, "Circuito aberto após $consecutiveFailures falhas")
            state = State.OPEN
            openedAt = SystemClock.elapsedRealtime()
        }
    }

    companion object {
        private const val TAG = "CircuitBreaker"
        private const val FAILURE_THRESHOLD = 5
        private const val OPEN_COOLDOWN_MS = 30_000L
    }
}
