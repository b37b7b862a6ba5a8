package progress

import android.os.SystemClock

/**
 * Batimento de progresso da reprodução em layout: as áreas com vídeo avançando chamam
 * [reportProgress] a cada tick; o watchdog do player lê [lastReportElapsedMs] para não tomar
 * um layout tocando por congelamento.
 */
object PlaybackProgress {

    /** SystemClock.elapsedRealtime() do último report; 0 = nunca. */
    @Volatile var lastReportElapsedMs: Long = 0L

    fun reportProgress() {
        lastReportElapsedMs = SystemClock.elapsedRealtime()
    }
}
