package com.selronix.player.download

import android.content.Context
import android.util.Log
import app.autostart.MediaStorage
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.api.MediaItem
import java.io.File
import kotlinx.coroutines.sync.withLock

class DownloadManager(private val context: Context, private val dao: AppDao) {
    private val contentDir: File get() = MediaStorage.getContentDir(context)

    private val pendingItems = mutableListOf<MediaItem>()
    /**
     * Mutex que protege [pendingItems].
     */
    private val pendingMutex = kotlinx.coroutines.sync.Mutex()

    private val storageDir: File get() = MediaStorage.getMediaDir(context)

    // Padrão de nome de arquivo de mídia
    private val MEDIA_FILE_NAME = Regex("""^\d+_[a-f0-9\-]{36}\.\w+$|^\d+\.\w+$""")

    /**
     * Varre os diretórios de mídia e de conteúdo e remove arquivos `.tmp` cujo mediaId não está
     * em execução nem tem download parcial, e arquivos no padrão de mídia que o banco não conhece.
     * Retorna o total de bytes liberados.
     */
    private suspend fun freeDiskSpace(): Long {
        var freed = 0L
        try {
            // Conjunto de nomes de arquivo que o banco conhece (em qualquer status).
            val allMedia  = dao.getAllMedia()
            // Both the base name of filePath and fileName count as known, so a match on either
            // keeps the file.
            val knownFiles = allMedia.mapNotNull { File(it.filePath).name.takeIf { n -> n.isNotEmpty() } }.toHashSet() +
                             allMedia.map { it.fileName }.toHashSet()
            // MediaIds atualmente em processamento — nunca apagar
            // um arquivo `.tmp` cujo ID esteja nesta lista.
            val active = processingMutex.withLock { processingIds.toHashSet() }
            // IDs com download parcial (downloadedBytes > 0): seus `.tmp` são preservados
            // para que o download possa ser retomado.
            val resumable = allMedia.filter { it.downloadedBytes > 0 }.map { it.mediaId }.toHashSet()

            val dirs = listOf(storageDir, contentDir)
            for (dir in dirs) {
                dir.listFiles()?.filter { it.isFile }?.forEach { file ->
                    val mediaId = file.name.removeSuffix(".tmp").substringBeforeLast(".")
                    when {
                        // A ".tmp" file that is neither active nor resumable falls through to
                        // deletion in either directory.
                        file.name.contains(".tmp") -> {
                            // Preserva `.tmp` se:
                            // - processingIds conhece o mediaId, OU
                            // - o banco conhece o mediaId com `downloadedBytes > 0` (resume).
                            if (mediaId in active) return@forEach
                            if (mediaId in resumable) return@forEach
                        }
                        dir == storageDir -> {
                            // Apenas no diretório de mídia: só apaga arquivos no padrão de mídia
                            // que não são conhecidos nem estão em processamento
                            if (file.name in knownFiles) return@forEach
                            if (!MEDIA_FILE_NAME.matches(file.name) || mediaId in active) return@forEach
                        }
                        else -> {
                            // Em content/: apenas `.tmp` órfãos são apagados
                            return@forEach
                        }
                    }
                    // Read the size before deleting, because a deleted file reports length 0; only
                    // successful deletes add to the total.
                    val size = file.length()
                    if (file.delete()) {
                        freed += size
                    }
                }
            }
            // Integer division, so anything under 1 MiB logs as 0MB.
            if (freed > 0) Log.w("DownloadManager", "🧹 Disco: ${freed / 1024 / 1024}MB liberados (tmp órfão / arquivo desconhecido)")
        } catch (e: Exception) {
            // On failure the bytes freed so far are still returned.
            Log.w("DownloadManager", "freeDiskSpace falhou: ${e.message}")
        }
        return freed
    }

    private val processingIds = mutableSetOf<String>()
    /**
     * Mutex que protege [processingIds].
     */
    private val processingMutex = kotlinx.coroutines.sync.Mutex()

    private var priorityIds: List<String> = emptyList()

    suspend fun getNextItem(): MediaItem? = pendingMutex.withLock {
        if (pendingItems.isEmpty()) null
        else {
            // Itens prioritários saem antes dos demais
            val priority = pendingItems.firstOrNull { it.id in priorityIds }
            if (priority != null) {
                pendingItems.remove(priority)
                priority
            } else {
                // Without a priority item, the queue is FIFO.
                pendingItems.removeAt(0)
            }
        }
    }

    /** Extrai a extensão do path da URL (até 6 letras ou dígitos); "dat" se não houver */
    private fun guessExtension(url: String): String {
        val urlPath = url.substringBefore('#').substringBefore('?').trimEnd('/')
        // Example: "…/clip.MP4?a=1#t" gives "mp4".
        val ext = urlPath.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.take(6)
        return if (ext.isEmpty()) "dat" else ext
    }

}
