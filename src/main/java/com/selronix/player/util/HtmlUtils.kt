package com.selronix.player.util

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.regex.Pattern

object HtmlUtils {
    private const val TAG = "HtmlUtils"

    // Regex para encontrar src dentro de iframe
    private val IFRAME_SRC_PATTERN = Pattern.compile(
        """<iframe\s+[^>]*src\s*=\s*["']([^"']+)["']""",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * Extrai URL de um arquivo HTML (Wrapper) se ele for detectado como tal.
     * Lê apenas o início do arquivo.
     */
    fun extractUrlFromWrapper(file: File): String? {
        if (!file.exists()) return null

        try {
            // Only the first 50000 characters are scanned, so markers or iframes beyond them are
            // missed.
            val buffer = CharArray(50000) // Lê os primeiros 50000 caracteres
            // A single read may return fewer characters than the file holds, so head can be
            // shorter.
            val readCount = InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { it.read(buffer) }
            
            // An empty file yields -1 here.
            if (readCount <= 0) return null
            
            val head = String(buffer, 0, readCount)

            // Verifica se é um wrapper (slideshow-container ou iframe)
            if (head.contains("slideshow-container") || head.contains("<iframe")) {
                val matcher = IFRAME_SRC_PATTERN.matcher(head)
                // Only the first iframe src is returned when several exist.
                if (matcher.find()) {
                    val url = matcher.group(1)
                    Log.d(TAG, "Wrapper detectado! URL extraída: $url")
                    return url
                }
            }
            return null
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao analisar HTML wrapper", e)
            return null
        }
    }
}
