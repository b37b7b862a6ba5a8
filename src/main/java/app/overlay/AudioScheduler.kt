package app.overlay

import com.selronix.player.camada.AudioItem
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Escolhe o próximo item tocável da sequência da rádio e quanto tempo ele dura.
 */
object AudioScheduler {

    // Sem duração informada: arquivo usa só como rede de proteção (o fim real vem do player);
    // stream gira por este tempo.
    private const val DEFAULT_FILE_MS = 10 * 60_000L
    private const val DEFAULT_STREAM_MS = 30 * 60_000L

    /**
     * Próximo índice a tocar depois de [index] (-1 = nenhum atual), em ciclo; o atual é o último
     * candidato. Pula itens em back-off ([errorUntil] > [now]), fora da janela start/expires ou
     * que [isPlayable] recusa. -1 se nenhum serve.
     */
    fun nextPlayableIndex(
        items: List<AudioItem>,
        index: Int,
        now: Long,
        errorUntil: Map<Int, Long>,
        isPlayable: (AudioItem) -> Boolean
    ): Int {
        val n = items.size
        for (k in 1..n) {
            val i = Math.floorMod(index + k, n)
            if ((errorUntil[i] ?: 0L) > now) continue
            val item = items[i]
            val start = parseTime(item.start)
            if (start != null && now < start) continue
            val expires = parseTime(item.expires)
            if (expires != null && now >= expires) continue
            if (!isPlayable(item)) continue
            return i
        }
        return -1
    }

    /** Duração do item em ms: `duration` (segundos) quando > 0, senão um padrão. */
    fun getDurationMillis(item: AudioItem): Long {
        val d = item.duration ?: 0
        if (d > 0) return d * 1000L
        return if (item.isStream) DEFAULT_STREAM_MS else DEFAULT_FILE_MS
    }

    /**
     * start/expires em epoch (segundos ou ms) ou "yyyy-MM-dd HH:mm:ss" no fuso do aparelho, como
     * as outras datas do painel. Vazio ou ilegível = sem limite.
     */
    private fun parseTime(value: String?): Long? {
        val s = value?.trim()
        if (s.isNullOrEmpty()) return null
        s.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(s)?.time
        } catch (e: Exception) {
            null
        }
    }
}
