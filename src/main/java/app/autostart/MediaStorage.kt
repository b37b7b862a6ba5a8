package app.autostart

import android.content.Context
import android.util.Log

import com.selronix.player.monitoring.RemoteLogger

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Armazenamento de mídia (caminho único para os arquivos gravados no aparelho).
 *
 * Este centralizador:
 *   - Escolhe o diretório que realmente aceita escrita (candidatos externos → interno).
 *   - Cria (e VALIDA) as 3 subpastas. Se uma subpasta não dá para escrever, pula para o
 *     próximo candidato.
 *   - Expõe os caminhos de mídia, conteúdo e layouts.
 */
object MediaStorage {

    private const val TAG = "MediaStorage"

    /**
     * These fields are read without the lock in getBaseDir's fast path. The volatile fields make
     * writes done under the lock visible there.
     */
    @Volatile private var baseDir: File? = null

    // Invalida o diretório escolhido e escolhe de novo.
    // Retorna o caminho NOVO quando ele difere do anterior;
    // null quando não houve mudança ou nenhum diretório tinha sido escolhido ainda.
    @Synchronized
    fun invalidateForPermissionChange(context: Context): File? {
        val previous = baseDir
        baseDir = null
        usingInternalFallback = false
        val resolved = pickStorageDir(context)
        setBaseDir(resolved)
        // Paths are compared by absolute path. The first resolution returns null, so callers only
        // react to an actual move, such as external to internal.
        return if (previous == null || previous.absolutePath == resolved.absolutePath) null
        else resolved
    }

    // playtv_media
    @Volatile private var mediaDir: File? = null

    // PlayTV_Content
    @Volatile private var contentDir: File? = null

    // True quando NENHUM diretório externo aceita escrita e a mídia cai no armazenamento INTERNO.
    // Zerado em invalidateForPermissionChange.
    @Volatile var usingInternalFallback: Boolean = false
        private set

    // Modo atual de armazenamento, em texto.
    fun getStorageMode(): String = when {
        baseDir == null -> "nao resolvido"
        usingInternalFallback -> "interno (fallback)"
        else -> "externo"
    }

    /**
     * True se a mensagem de falha indica ERRO DE PERMISSÃO (EACCES/EPERM/EROFS).
     */
    fun isPermissionError(errorMessage: String?): Boolean {
        // This is a case-insensitive substring match on errno names and their usual text. Null or
        // empty input returns false.
        val msg = (errorMessage ?: "").lowercase(Locale.ROOT)
        if (msg.isEmpty()) return false
        return msg.contains("eacces") ||
            msg.contains("permission denied") ||
            msg.contains("eperm") ||
            msg.contains("operation not permitted") ||
            msg.contains("erofs") ||
            msg.contains("read-only file system")
    }

    // PlayTV_Layouts
    @Volatile private var layoutsDir: File? = null

    // Raiz escolhida (o mesmo que getBaseDir).
    fun getStorageDir(context: Context): File = getBaseDir(context)

    fun isUsingFallback(): Boolean = usingInternalFallback

    // Escolhe de novo a raiz; a nova raiz quando mudou, null quando não há alternativa.
    fun resolveStorage(context: Context): File? = invalidateForPermissionChange(context)

    /** Subpasta playtv_media do diretório escolhido. */
    fun getMediaDir(context: Context): File { getBaseDir(context); return mediaDir!! }

    /**
     * getBaseDir runs first so the subfolder fields are set. The !! relies on setBaseDir assigning
     * all three before baseDir.
     */
    fun getContentDir(context: Context): File { getBaseDir(context); return contentDir!! }

    fun getLayoutsDir(context: Context): File { getBaseDir(context); return layoutsDir!! }

    /** Devolve o diretório escolhido; na primeira chamada escolhe com pickStorageDir e
     *  grava a escolha em `baseDir` até o próximo invalidateForPermissionChange. */
    fun getBaseDir(context: Context): File {
        baseDir?.let { return it }
        synchronized(this) {
            // The second check inside the lock means concurrent first callers run pickStorageDir
            // only once.
            baseDir?.let { return it }
            val chosen = pickStorageDir(context)
            setBaseDir(chosen)
            return chosen
        }
    }

    // Grava o baseDir e recalcula as 3 subpastas a partir dele.
    fun setBaseDir(dir: File) {
        // The mkdirs results are ignored. External candidates were already validated by
        // ensureSubdirs, but under the internal fallback the folders are only created.
        mediaDir = File(dir, "playtv_media").also { it.mkdirs() }
        contentDir = File(dir, "PlayTV_Content").also { it.mkdirs() }
        layoutsDir = File(dir, "PlayTV_Layouts").also { it.mkdirs() }
        // Set last: getBaseDir's fast path returns once it sees baseDir, so the subfolders must
        // already be there.
        baseDir = dir
    }

    fun pickStorageDir(context: Context): File {
        // Candidatos em ordem de preferência:
        //   1) getExternalFilesDir (primário);
        //   2) getExternalFilesDirs na ordem do sistema.
        val candidates = LinkedHashSet<File>()
        try { context.getExternalFilesDir(null)?.let { candidates.add(it) } } catch (e: Exception) {
            Log.w(TAG, "getExternalFilesDir falhou: ${e.message}")
        }
        // Entries are null for volumes that are unavailable, so they are filtered out.
        try { context.getExternalFilesDirs(null)?.filterNotNull()?.forEach { candidates.add(it) } }
        catch (e: Exception) {
            Log.w(TAG, "getExternalFilesDirs falhou: ${e.message}")
        }
        for (dir in candidates) {
            if (ensureSubdirs(dir)) {
                usingInternalFallback = false
                Log.i(TAG, "✅ Armazenamento externo OK: ${dir.absolutePath}")
                return dir
            }
        }
        // ÚLTIMO recurso: armazenamento INTERNO do app (filesDir).
        usingInternalFallback = true
        // The internal directory is returned without a write probe.
        val internal = context.filesDir
        Log.e(TAG, "⚠️ Nenhum armazenamento externo aceita escrita — usando o INTERNO: ${internal.absolutePath}")
        // Reporta ao painel que o aparelho passou a gravar no interno.
        try {
            // A failure to report must not stop the fallback, so any exception is only logged.
            RemoteLogger.log(
                "error", "storage",
                "Sem permissao de escrita no armazenamento externo (EACCES) - player passou a " +
                    "gravar no armazenamento INTERNO. Causa tipica: upgrade de firmware/Android " +
                    "deixou Android/data/<pacote> com dono errado. Correcao definitiva no " +
                    "aparelho: Limpar dados do app (repareia a tela) ou reinstalar o APK."
            )
        } catch (e: Exception) { Log.w(TAG, "nao consegui reportar o fallback: ${e.message}") }
        return internal
    }

    /** Cria e VALIDA as 3 subpastas em [root]. Retorna true só se [root] e TODAS as subpastas
     *  existem e aceitam escrita. */
    fun ensureSubdirs(root: File): Boolean {
        if (!isWritable(root)) return false
        for (name in listOf("playtv_media", "PlayTV_Content", "PlayTV_Layouts")) {
            val dir = File(root, name)
            // Se já existe um ARQUIVO onde deveria ser uma PASTA, remove-o para a pasta
            // poder ser criada.
            if (dir.exists() && !dir.isDirectory) {
                Log.w(TAG, "caminho ocupado por arquivo comum, removendo: ${dir.absolutePath}")
                // If the blocking file cannot be deleted, the whole candidate is rejected.
                if (!dir.delete()) return false
            }
            if (!isWritable(dir)) return false
        }
        return true
    }

    fun isWritable(dir: File?): Boolean {
        if (dir == null) return false
        return try {
            // A missing directory is created first. A failed mkdirs counts as not writable.
            if (!dir.exists() && !dir.mkdirs()) return false
            val probe = File(dir, ".playtv_write_test")
            // Writing one real byte tests the actual write path, including permission and
            // read-only errors, instead of relying on file flags.
            FileOutputStream(probe).use { it.write(0) }
            val ok = probe.exists() && probe.length() > 0
            // The delete result is ignored. A leftover probe file is overwritten by the next
            // check.
            probe.delete()
            ok
        } catch (e: Exception) {
            Log.w(TAG, "sem escrita em ${dir.absolutePath}: ${e.message}")
            false
        }
    }
}
