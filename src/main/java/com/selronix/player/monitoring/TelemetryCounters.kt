package com.selronix.player.monitoring

import java.util.concurrent.atomic.AtomicInteger

/** Conexões e quedas do WebSocket desde o último envio de telemetria. */
object TelemetryCounters {
    private val wsConnects = AtomicInteger()
    private val wsDrops = AtomicInteger()

    @Volatile
    var wsConnectedNow: Boolean = false
        private set

    fun wsConnected() {
        wsConnects.incrementAndGet()
        wsConnectedNow = true
    }

    fun wsDisconnected() {
        wsDrops.incrementAndGet()
        wsConnectedNow = false
    }

    /** (conexões, quedas) desde a última chamada; zera os dois. */
    fun drainWs(): Pair<Int, Int> = wsConnects.getAndSet(0) to wsDrops.getAndSet(0)
}
