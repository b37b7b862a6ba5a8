package com.selronix.player.monitoring

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.autostart.PreferencesManager
import com.selronix.player.sync.HeartbeatManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.AppLogsRequest
import com.selronix.player.sync.api.LogEntry
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Registra eventos e erros locais e envia em lotes para o monitoring (appLogs).
 *
 * Cada entrada é gravada em um arquivo TSV append-only em
 * filesDir/diagnostics/pending_logs.tsv, sobrevive a restart de processo/reboot
 * e é reenviada no próximo flush.
 *
 * Best-effort, nunca lança exceção para o chamador. Padrão de RemoteLogger.init(context)
 * + log(..) + start() no loop.
 */
object RemoteLogger {
    private const val TAG = "RemoteLogger"
    private const val MAX_BUFFER = 300
    private const val MAX_BATCH_BYTES = 128 * 1024
    private const val PERIODIC_MS = 3 * 60_000L

    private val VALID_TYPES = setOf("error", "warning", "info", "debug", "crash")
    private val buffer = ConcurrentLinkedDeque<LogEntry>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val flushMutex = Mutex()
    @Volatile private var started = false
    @Volatile private var prefs: PreferencesManager? = null

    // --- persistência em disco ---
    @Volatile private var diskFile: File? = null
    @Volatile private var diskLoaded = false
    private val diskLock = Any()
    private const val MAX_DISK_BYTES = 256 * 1024L   // check de tamanho
    private const val BOOT_ID_TOLERANCE_MS = 120_000L
    private const val KEY_LAST_BOOT_AT = "autostart_last_boot_at"
    private const val KEY_LAST_ELAPSED = "autostart_last_elapsed"

    /** TSV schema: timestamp \t logType \t tag \t appVersion \t androidVersion \t message \t extraData */
    private fun entryToLine(entry: LogEntry): String {
        val cols = arrayOf(
            entry.timestamp.toString(),
            entry.logType,
            entry.tag ?: "",
            entry.appVersion ?: "",
            entry.androidVersion ?: "",
            entry.message.replace("\n", " ").replace("\t", " "),
            (entry.extraData ?: "").replace("\n", " ").replace("\t", " ")
        )
        return cols.joinToString("\t")
    }

    private fun lineToEntry(line: String): LogEntry? {
        val cols = line.split("\t")
        // Six columns is the minimum, and column 6 (extraData) is optional. A non-numeric
        // timestamp also yields null.
        if (cols.size < 6) return null
        return try {
            LogEntry(
                logType = cols[1],
                message = cols[5],
                timestamp = cols[0].toLong(),
                tag = cols[2].ifEmpty { null },
                appVersion = cols[3].ifEmpty { null },
                androidVersion = cols[4].ifEmpty { null },
                extraData = cols.getOrNull(6)?.ifEmpty { null }
            )
        } catch (e: Exception) { null }
    }

    /** Carrega entradas pendentes do disco para o buffer de memória. Chamado uma vez no init. */
    private fun loadFromDisk() {
        val file = diskFile ?: return
        synchronized(diskLock) {
            try {
                if (!file.exists()) return
                val size = file.length()
                // Se o arquivo cresceu muito, recarregar só as últimas linhas
                val content = if (size > MAX_DISK_BYTES) {
                    // Carregar só o último bloco do arquivo, descartando a primeira linha incompleta
                    RandomAccessFile(file, "r").use { raf ->
                        raf.seek(size - MAX_DISK_BYTES)
                        val buf = ByteArray(MAX_DISK_BYTES.toInt())
                        raf.readFully(buf)
                        // The seek usually lands mid-line, so text up to the first newline is
                        // dropped.
                        String(buf).substringAfter('\n')
                    }
                } else {
                    file.readText()
                }
                val lines = content.lines()
                // Entries logged since init are in the buffer already, some also in the file: those
                // are skipped, and the file's older ones go in front, in file order.
                val logged = buffer.toHashSet()
                for (line in lines.asReversed()) {
                    // The blank line after the final newline splits into one column and is skipped
                    // by lineToEntry.
                    lineToEntry(line)?.let { if (it !in logged) buffer.addFirst(it) }
                }
                // Aplicar teto do buffer
                while (buffer.size > MAX_BUFFER) buffer.pollFirst()
            } catch (e: Exception) {
                // Nunca quebra o init
            }
        }
    }

    /** Append a uma entrada ao arquivo de pending_logs. Chamado dentro de log(). */
    private fun appendToDisk(entry: LogEntry) {
        val file = diskFile ?: return
        synchronized(diskLock) {
            try {
                // Se o arquivo está grande demais, recriar a partir do buffer em memória
                if (file.length() > MAX_DISK_BYTES) {
                    val sb = StringBuilder()
                    for (e in buffer) {
                        sb.append(entryToLine(e)).append('\n')
                    }
                    file.writeText(sb.toString())
                } else {
                    file.appendText(entryToLine(entry) + "\n")
                }
            } catch (e: Exception) {
                // Nunca quebra o logging
            }
        }
    }

    /** Reescreve o arquivo de pending_logs com o conteúdo do buffer após o envio (ou descarte) de um lote. */
    private fun rewriteDiskFromBuffer() {
        val file = diskFile ?: return
        synchronized(diskLock) {
            try {
                val sb = StringBuilder()
                for (e in buffer) {
                    sb.append(entryToLine(e)).append('\n')
                }
                file.writeText(sb.toString())
            } catch (e: Exception) {
                // Nunca quebra o flush
            }
        }
    }

    fun init(context: Context, preferences: PreferencesManager) {
        prefs = preferences
        try {
            val dir = File(context.filesDir, "diagnostics")
            if (!dir.exists()) dir.mkdirs()
            diskFile = File(dir, "pending_logs.tsv")
            // Loading only once keeps a repeated init from adding the same entries twice.
            if (!diskLoaded) {
                diskLoaded = true
                scope.launch { loadFromDisk() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "init disk failed: ${e.message}")
        }
    }

    /**
     * Enfileira um log. type em {error, warning, info, debug, crash}; tipo
     * desconhecido é normalizado para "info". tag agrupa o evento no dashboard.
     */
    fun log(type: String, tag: String, message: String, extraData: String? = null) {
        try {
            val entry = LogEntry(
                logType = if (type in VALID_TYPES) type else "info",
                message = "[$tag] ${message.take(1800)}",
                timestamp = System.currentTimeMillis(),
                tag = tag.take(100),
                appVersion = "2.7.3",
                androidVersion = Build.VERSION.RELEASE,
                extraData = extraData?.take(4000)
            )
            buffer.addLast(entry)
            // Keeps the newest 300, dropping the oldest.
            while (buffer.size > MAX_BUFFER) buffer.pollFirst()
            // Persistir em disco para sobreviver a restart de processo/reboot
            appendToDisk(entry)
            when (entry.logType) {
                "error", "crash", "warning" -> {
                    // Flush imediato com debounce: agendar flush em 8s para
                    // não flushar a cada erro individual.
                    if (!urgentFlushScheduled) {
                        urgentFlushScheduled = true
                        scope.launch {
                            delay(URGENT_FLUSH_DEBOUNCE_MS)
                            // Cleared before flush() so an error logged during the flush schedules
                            // a new one.
                            urgentFlushScheduled = false
                            flush()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "log failed: ${e.message}")
        }
    }

    @Volatile internal var urgentFlushScheduled = false

    private const val URGENT_FLUSH_DEBOUNCE_MS = 8_000L

    /**
     * Evento de ciclo de vida do app. Sempre logado (info) na subida — sua
     * aparição recorrente no monitoring é o indicador de que o player está
     * vivo, independentemente de haver erro.
     */
    private fun beaconMessage() =
        "Player ONLINE v2.7.3 | Android ${Build.VERSION.RELEASE} | ${Build.MODEL}"

    /**
     * Indica se esta é a primeira avaliação do auto-start neste boot.
     *
     * Compara o "boot id" (current wall - elapsedRealtime, estável entre processos
     * de um mesmo boot) com o último gravado no SharedPreferences. Se bater (boot
     * não mudou), é uma reabertura — ignora. Se for novo boot, avalia e grava.
     */
    private fun isFirstStartOfThisBoot(elapsed: Long): Boolean {
        // Without preferences every start counts as the first of the boot.
        val p = prefs?.getAppPrefs() ?: return true // sem prefs: assume primeira vez
        // Boot time estimate: wall clock 1_700_000_060_000 with elapsed 60_000 gives
        // 1_700_000_000_000, and it stays about the same for any process started in that boot.
        val currentBootAt = System.currentTimeMillis() - elapsed
        val lastBootAt = p.getLong(KEY_LAST_BOOT_AT, 0)
        val lastElapsed = p.getLong(KEY_LAST_ELAPSED, 0)
        // Same boot only if a previous value exists, the derived boot time is within 120 s of the
        // stored one (allows for wall-clock adjustments), and elapsedRealtime has not gone
        // backwards, which it does after a reboot.
        val sameBoot = lastBootAt != 0L &&
            kotlin.math.abs(currentBootAt - lastBootAt) <= BOOT_ID_TOLERANCE_MS &&
            elapsed >= lastElapsed
        // Always stored, even on a reopen, so the next comparison uses the latest values.
        p.edit().putLong(KEY_LAST_BOOT_AT, currentBootAt).putLong(KEY_LAST_ELAPSED, elapsed).apply()
        return !sameBoot
    }

    /** Loga a latência do auto-start (boot → player na tela) uma vez por boot. */
    private fun logAutoStartLatency() {
        try {
            val elapsed = SystemClock.elapsedRealtime()
            if (!isFirstStartOfThisBoot(elapsed)) {
                Log.d(TAG, "auto-start ja avaliado neste boot; reabertura ignorada")
                return
            }
            // 300_000 ms is 5 minutes since boot.
            val autoStartOk = elapsed <= 300_000L // limiar execucao: ok<=5min
            val extra = """{"since_boot_ms":$elapsed,"auto_start_ok":$autoStartOk,"device":"${Build.MANUFACTURER} ${Build.MODEL}","api":${Build.VERSION.SDK_INT}}"""
            log(
                if (autoStartOk) "info" else "warning",
                "boot",
                if (autoStartOk) {
                    "Auto-start OK: player na tela ${elapsed / 1000}s apos o boot"
                } else {
                    "Auto-start FALHOU: aparelho ligado ha ${elapsed / 60_000}min e esta foi a 1a abertura do player (provavel abertura manual)"
                },
                extra
            )
        } catch (e: Exception) {
            Log.w(TAG, "logAutoStartLatency failed: ${e.message}")
        }
    }

    suspend fun flush() {
        flushMutex.withLock {
            // Without a token nothing is sent, and entries stay in the buffer and on disk.
            if (buffer.isEmpty()) return
            val token = prefs?.getToken() ?: return
            val stationId = prefs?.getStationId()

            val batch = mutableListOf<LogEntry>()
            var bytes = 0
            while (batch.size < MAX_BUFFER && bytes < MAX_BATCH_BYTES) {
                val e = buffer.pollFirst() ?: break
                batch += e
                // Estimated size: text lengths plus 120 per entry. The entry that crosses the
                // limit is still included, so 1000-char messages with no extra data stop at 118
                // entries (132160, just over 131072).
                bytes += e.message.length + (e.extraData?.length ?: 0) + (e.stackTrace?.length ?: 0) + 120
            }
            if (batch.isEmpty()) return
            try {
                val r = ApiClient.api.appLogs(AppLogsRequest(token, stationId, batch))
                when {
                    r.isSuccessful -> {
                        // Sucesso: reescrever o arquivo de disco refletindo o buffer restante
                        rewriteDiskFromBuffer()
                    }
                    // 4xx (exceto 401/429): o lote é descartado. 401/429 e os demais
                    // códigos voltam para o buffer e são retentados.
                    r.code() in 400..499 && r.code() != 401 && r.code() != 429 -> {
                        Log.w(TAG, "flush HTTP ${r.code()} — lote de ${batch.size} descartado")
                        // The discarded batch is also removed from disk so it is not reloaded
                        // after a restart.
                        rewriteDiskFromBuffer()
                    }
                    else -> {
                        // addFirst in reverse order puts the batch back at the head in its
                        // original order, ahead of entries logged during the request.
                        for (i in batch.indices.reversed()) buffer.addFirst(batch[i])
                        Log.w(TAG, "flush HTTP ${r.code()}")
                    }
                }
            } catch (e: Exception) {
                // Erro de rede: o lote volta para o buffer para o próximo tick.
                for (i in batch.indices.reversed()) buffer.addFirst(batch[i])
                Log.w(TAG, "flush error: ${e.message}")
            }
        }
    }

    /** Liga o loop periódico de flush + emite beacon de vida. Idempotente. */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            // Envia primeiro o que ficou pendente, só depois emite os beacons.
            flush()
            log("info", "app", beaconMessage())
            // Log do tempo de auto-start
            logAutoStartLatency()
            // Sends the beacon and auto-start entry right away instead of waiting a full period.
            flush()
            // A cada 30 min um beacon extra
            var tick = 0
            while (isActive) {
                delay(PERIODIC_MS)
                tick++
                // Beacon periódico suprimido quando a telemetria está ativa
                if (tick % 10 == 0 && !HeartbeatManager.telemetryActive) {
                    log("info", "app", beaconMessage())
                }
                flush()
            }
        }
    }
}
