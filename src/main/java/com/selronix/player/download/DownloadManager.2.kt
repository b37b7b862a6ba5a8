package com.selronix.player.download

import android.content.Context
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import h5.n_2
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

class DownloadManager(private val context: Context) {

    private companion object {
        private const val TAG = "DownloadManager"
        private const val BUFFER_SIZE = 32 * 1024 // 32KB
    }

    internal val reporter: DownloadStatusReporter = DownloadStatusReporter(context)
    internal val dao: AppDao = AppDatabase.getInstance(context).appDao()
    internal val MAX_RETRIES = 20

    private val bestProgress = ConcurrentHashMap<String, n_2>()
    private val serverRetryAfterMs = ConcurrentHashMap<String, Long>()

    internal val DEFAULT_FILE_SIZE_ESTIMATE = 1_073_741_824L

    // Baixa uma midia para um .tmp (retomando se possivel), valida e move para o destino final
    internal suspend fun downloadItem(item: MediaItem) {
        if (item.moduleId == 101) {
            downloadLayoutItem(item)
            return
        }
        val ext = guessExtension(item.url)
        val fileName = "${item.id}.$ext"
        val fileDir = if (ext.lowercase() == "html") getCONTENT_DIR() else getSTORAGE_DIR()
        val finalFile = File(fileDir, fileName)
        val tmpFile = File(fileDir, "$fileName.tmp")

        // Offset de retomada repassado ao tratamento de erro
        var resumeOffset = 0L
        try {
            // Verificar rede com retry
            if (!isNetworkAvailable()) {
                Log.w(TAG, "\u26a0\ufe0f First network check failed for ${item.id}, retrying in 3s...")
                delay(3000)

                if (!isNetworkAvailable()) {
                    Log.w(TAG, "\u26a0\ufe0f Second network check failed, retrying in 5s with TCP ping...")
                    delay(5000)

                    if (!isNetworkAvailable()) {
                        throw Exception("No network connectivity")
                    }
                }

                Log.d(TAG, "\u2705 Network available after retry for ${item.id}")
            }

            // Verificar espaco (estimativa conservadora)
            val estimatedSpace = item.fileSize ?: DEFAULT_FILE_SIZE_ESTIMATE
            if (!hasSufficientDiskSpace(estimatedSpace)) {
                throw Exception("Insufficient disk space (need ${estimatedSpace / (1024 * 1024)}MB)")
            }

            // Ler retryCount do DB
            val existingCache = dao.getMedia(item.id)
            val dbRetryCount = existingCache?.retryCount ?: 0

            // Resume: detectar .tmp existente
            var existingBytes = 0L
            var isResuming = tmpFile.exists() && tmpFile.length() > 0

            if (isResuming) {
                existingBytes = tmpFile.length()
                val expectedSize = item.fileSize ?: 0L
                // Se o .tmp ja tem >= tamanho esperado - deletar e recomecar
                if (expectedSize > 0 && existingBytes >= expectedSize) {
                    tmpFile.delete()
                    Log.w(TAG, "\u26a0\ufe0f .tmp inconsistente (${existingBytes}B >= esperado ${expectedSize}B), recome\u00e7ando ${item.id}")
                    existingBytes = 0L
                    isResuming = false
                } else {
                    Log.d(TAG, "\ud83d\udd04 Resuming download from byte $existingBytes for ${item.id}")
                }
            }

            Log.d(TAG, "\u2b07\ufe0f Starting download: ${item.id} (attempt ${dbRetryCount + 1})" +
                    if (isResuming && existingBytes > 0) " [RESUMING]" else "")

            // Atualizar status para downloading
            val cache = MediaCache(
                id = item.id, filename = fileName, localPath = finalFile.absolutePath,
                fileSize = item.fileSize ?: 0L, downloaded = existingBytes, status = "downloading",
                downloadedAt = System.currentTimeMillis(), checksum = item.checksum,
                layoutVersion = item.layoutVersion, contentUpdatedAt = item.contentUpdatedAt,
                isDynamicContent = item.isDynamicContent == true, url = item.url,
                updatedAt = item.updatedAt, retryCount = dbRetryCount,
                lastActivityAt = existingBytes, createdAt = System.currentTimeMillis()
            )
            dao.saveMedia(cache)
            updateProgress()

            updateFileProgress(item.id, fileName, existingBytes, item.fileSize ?: 0L)

            // Montar request com Range header (resume) e User-Agent
            val requestBuilder = Request.Builder()
                .url(item.url)
                .header("User-Agent", "MediaPlayer-Android/2.0")
            if (isResuming && existingBytes > 0) {
                requestBuilder.header("Range", "bytes=$existingBytes-")
            }

            // HTTP
            val response = withContext(Dispatchers.IO) {
                sharedHttpClient.newCall(requestBuilder.build()).execute()
            }

            val code = response.code

            // Aceitar tanto 200 (completo) quanto 206 (parcial)
            if (!response.isSuccessful && code != 206) {
                response.close()

                // 416 = Range Not Satisfiable: descartar o .tmp parcial
                if (code == 416) {
                    if (tmpFile.exists()) tmpFile.delete()
                    throw Exception("HTTP 416 parcial descartado - recomecando")
                }

                // 429/5xx: guardar o Retry-After do servidor (entre 5s e 30min)
                if (code == 429 || code >= 500) {
                    val retryAfterSec = response.header("Retry-After")?.trim()?.toLongOrNull()
                    val retryAfterMs = retryAfterSec
                        ?.let { (it * 1000L).coerceIn(5_000L, 30L * 60_000L) }
                    if (retryAfterMs != null) serverRetryAfterMs[item.id] = retryAfterMs
                }

                // 400/451: falha permanente, nao tentar de novo
                if (code in listOf(400, 451)) {
                    Log.e(TAG, "\ud83d\udeab HTTP $code - Permanent failure for ${item.id}")
                    dao.saveMedia(cache.copy(status = "failed_permanent", retryCount = MAX_RETRIES))
                    if (tmpFile.exists()) tmpFile.delete()
                    return
                }

                throw Exception("HTTP $code: ${response.message}")
            }

            val isPartial = code == 206
            // Append se resuming (Range 206), overwrite se novo (200)
            val shouldAppend = isPartial && existingBytes > 0

            if (existingBytes > 0 && !isPartial) {
                Log.w(TAG, "\u26a0\ufe0f Server doesn't support Range requests. Restarting download.")
                if (tmpFile.exists()) tmpFile.delete()
                existingBytes = 0L
            }

            // O Content-Range precisa comecar exatamente no offset pedido
            if (isPartial && existingBytes > 0) {
                val rangeStart = response.header("Content-Range")
                    ?.substringAfter("bytes ", "")
                    ?.substringBefore("-")
                    ?.trim()
                    ?.toLongOrNull()
                if (rangeStart == null || rangeStart != existingBytes) {
                    Log.w(TAG, "\u26a0\ufe0f Content-Range divergente p/ ${item.id} (esperado $existingBytes, veio $rangeStart). Recomecando do zero.")
                    response.close()
                    if (tmpFile.exists()) tmpFile.delete()
                    throw Exception("Content-Range mismatch")
                }
            }

            resumeOffset = existingBytes

            // Download streaming para .tmp (append se resume, overwrite se novo)
            val body = response.body ?: throw Exception("Empty response body")
            val contentLength = body.contentLength()
            val serverTotal = if (isPartial && contentLength > 0) {
                existingBytes + contentLength
            } else if (!isPartial && contentLength > 0) {
                contentLength
            } else {
                0L
            }
            val expectedTotal = if (serverTotal > 0) serverTotal else item.fileSize ?: 0L

            val inputStream = body.byteStream()
            val outputStream = FileOutputStream(tmpFile, shouldAppend)
            try {
                val buffer = ByteArray(BUFFER_SIZE)
                var bytesRead: Int
                var downloaded = existingBytes
                var lastSavedBytes = existingBytes
                var lastSaveTime = System.currentTimeMillis()

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    downloaded += bytesRead
                    val now = System.currentTimeMillis()
                    // Persistir progresso a cada 2MB ou 10s
                    if (downloaded - lastSavedBytes > 2_097_152L || now - lastSaveTime > 10_000L) {
                        dao.saveMedia(cache.copy(downloaded = downloaded, lastActivityAt = downloaded, createdAt = now))
                        lastSavedBytes = downloaded
                        lastSaveTime = now
                        updateFileProgress(
                            item.id, fileName, downloaded,
                            if (expectedTotal > 0) expectedTotal else item.fileSize ?: 0L
                        )
                    }
                }
                outputStream.flush()

                val writtenBytes = tmpFile.length()
                dao.saveMedia(cache.copy(
                    downloaded = writtenBytes, lastActivityAt = writtenBytes,
                    createdAt = System.currentTimeMillis()
                ))

                if (serverTotal > 0 && writtenBytes != serverTotal) {
                    if (writtenBytes > serverTotal) {
                        if (tmpFile.exists()) tmpFile.delete()
                    }
                    throw Exception("Download incompleto: ${writtenBytes}B de ${serverTotal}B")
                }
                if (serverTotal == 0L) {
                    if (!validateDownloadedSize(item, writtenBytes, expectedTotal)) {
                        throw Exception("Size validation failed")
                    }
                }
                if (!validateContent(tmpFile, ext, writtenBytes)) {
                    throw Exception("Content validation failed")
                }
            } finally {
                try {
                    outputStream.close()
                } catch (e: Exception) {
                    // ignorar falha ao fechar
                }
                try {
                    inputStream.close()
                } catch (e: Exception) {
                    // ignorar falha ao fechar
                }
                response.close()
            }

            if (!tmpFile.exists() || tmpFile.length() == 0L) {
                throw Exception("Temp file invalid after download")
            }
            val totalBytes = tmpFile.length()

            Log.d(TAG, "\ud83d\udce6 Temp file ready: ${tmpFile.name} ($totalBytes bytes)")

            // Validar checksum ANTES do move
            val actualChecksum: String? = try {
                computeFileHash(tmpFile, item.checksum)
            } catch (e: Exception) {
                null
            }
            val expectedChecksum = item.checksum?.let { extractChecksumValue(it) }
            val skipChecksum = item.isDynamicContent == true

            if (!skipChecksum && expectedChecksum != null) {
                if (expectedChecksum.isNotEmpty() && actualChecksum != null && expectedChecksum != actualChecksum) {
                    Log.e(TAG, "\u274c Checksum mismatch ${item.id}: esperado=$expectedChecksum, obtido=$actualChecksum. Re-baixando (arquivo atual preservado).")
                    RemoteLogger.log("warning", "download", "Checksum invalido midia ${item.id} - re-baixando")
                    if (tmpFile.exists()) tmpFile.delete()
                    throw Exception("Checksum mismatch")
                }
            }

            // Move .tmp para destino final
            val moved = moveFile(tmpFile, finalFile)
            if (!moved) {
                throw Exception("Failed to move file to final location")
            }

            // Atualizar DB - sucesso completo
            dao.saveMedia(cache.copy(
                fileSize = totalBytes, downloaded = totalBytes, status = "completed",
                checksum = actualChecksum ?: item.checksum, retryCount = 0,
                lastActivityAt = 0L, createdAt = 0L
            ))

            // Limpar progresso
            bestProgress.remove(item.id)
            updateProgress()
            Log.d(TAG, "\u2705 Downloaded: ${item.id} ($totalBytes bytes)" + if (isResuming) " [RESUMED]" else "")
            RemoteLogger.log(
                "info", "download",
                "Concluido midia ${item.id} (${totalBytes}B)" + if (isResuming) " [retomado]" else ""
            )
            reporter.reportSuccess(item.id, fileSize = totalBytes)

            // Conteudo html precisa do arquivo de localizacao
            if (ext.lowercase() == "html") {
                ensureLocationFile()
            }
        } catch (e: Exception) {
            Log.e(TAG, "\u274c Failed ${item.id}: ${e.message}")

            // Content validation falhou - deletar .tmp
            if (e.message?.contains("Content validation failed") == true && tmpFile.exists()) {
                tmpFile.delete()
            }

            handleDownloadError(item, e, resumeOffset)
        } finally {
            removeFileProgress(item.id)
        }
    }

}
