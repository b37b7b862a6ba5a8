package app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import app.autostart.PreferencesManager
import com.selronix.player.R
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.PlayTVApi
import com.selronix.player.update.AppUpdateInstallReceiver
import com.selronix.player.util.SslHelper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * AppUpdateManager — faz o ciclo completo de update do APK.
 *
 * Fluxo:
 *   1. [tryAutoUpdate] chama `ApiClient.api.updateApk(...)`
 *   2. Se há versão nova, baixa o APK para o diretório externo de downloads
 *      com [SslHelper.createDownloadClientBuilder] (valida tamanho e SHA-256)
 *   3. Tenta instalar via [PackageInstaller.Session] silenciosamente
 *      (bloqueado sem Device Owner)
 *   4. Se falhar, cai em [installViaIntent] que abre o instalador
 *      padrão do Android via Intent ACTION_VIEW
 */
class AppUpdateManager(private val context: Context) {

    private val prefsLazy by lazy { context.getSharedPreferences("app_update", Context.MODE_PRIVATE) }
    fun getPrefs() = prefsLazy

    private val api: PlayTVApi = ApiClient.api

    var updateJob: Job? = null

    // -----------------------------------------------------------------------
    // AUTO-UPDATE DESATIVADO — atualizacao somente por botao no painel.
    // -----------------------------------------------------------------------
    fun logAutoUpdateDisabled(scope: CoroutineScope) {
        // Nao faz nada no boot. Atualizacoes so sao disparadas manualmente
        // via botao "Atualizar" no painel de controle.
        Log.i(TAG, "Auto-update DESATIVADO — atualização somente manual (botão 'Atualizar' do painel).")
    }

    fun cancel() {
        updateJob?.cancel()
        updateJob = null
    }

    /**
     * Consulta o servidor e, se houver versão mais nova, baixa e instala o APK.
     * Com [force] = false respeita o intervalo entre tentativas da mesma versão.
     */
    suspend fun tryAutoUpdate(force: Boolean) {
        val response = try {
            api.updateApk("com.selronix.player", CURRENT_VERSION_CODE, if (force) 1 else 0)
        } catch (e: Exception) {
            Log.w(TAG, "updateApk falhou: ${e.message}")
            return
        }
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            Log.w(TAG, "updateApk HTTP ${response.code()}")
            return
        }
        val remoteVersionCode = body.versionCode
        if (remoteVersionCode <= 0 || remoteVersionCode <= CURRENT_VERSION_CODE) {
            Log.d(TAG, "Sem update (atual=$CURRENT_VERSION_CODE, servidor=$remoteVersionCode)")
            return
        }
        Log.i(TAG, "Update disponivel: $CURRENT_VERSION_CODE -> $remoteVersionCode (${body.versionName})")
        RemoteLogger.log("info", "ota", "Atualização iniciada: $CURRENT_VERSION_CODE -> $remoteVersionCode (${body.versionName})")

        val lastAttemptVersion = getPrefs().getInt(KEY_LAST_INSTALL_ATTEMPT_VC, 0)
        val lastAttemptAt = getPrefs().getLong(KEY_LAST_INSTALL_ATTEMPT_AT, 0L)
        val elapsed = System.currentTimeMillis() - lastAttemptAt
        if (!force && lastAttemptVersion == remoteVersionCode && elapsed >= 0 && elapsed < INSTALL_ATTEMPT_COOLDOWN_MS) {
            val minute = 60_000L
            Log.i(
                TAG,
                "Install de v$remoteVersionCode ja tentado ha ${elapsed / minute}min; proxima tentativa em " +
                    "${(INSTALL_ATTEMPT_COOLDOWN_MS - elapsed) / minute}min"
            )
            return
        }

        val downloadUrl = body.downloadUrl ?: return
        val file = ensureApkDownloaded(downloadUrl, remoteVersionCode, body.sizeBytes, body.sha256)
        if (file == null) {
            Log.w(TAG, "Download do APK falhou; backoff 30min")
            RemoteLogger.log("warning", "ota", "Atualização: download do APK falhou")
            delay(DOWNLOAD_FAILURE_BACKOFF_MS)
            return
        }

        getPrefs().edit()
            .putInt(KEY_LAST_INSTALL_ATTEMPT_VC, remoteVersionCode)
            .putLong(KEY_LAST_INSTALL_ATTEMPT_AT, System.currentTimeMillis())
            .apply()
        PreferencesManager.updateHelper.markUpdateInstalling(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (!context.packageManager.canRequestPackageInstalls()) {
                    RemoteLogger.log(
                        "warning",
                        "ota",
                        "Atualização: o aparelho vai pedir para permitir 'instalar apps desconhecidos' para o " +
                            context.getString(R.string.app_name) + " antes de instalar"
                    )
                }
            } catch (e: Throwable) {
            }
        }

        if (installSilently(file)) {
            Log.i(TAG, "PackageInstaller (silent) acionado")
            RemoteLogger.log("info", "ota", "Atualização: instalação silenciosa acionada")
            return
        }
        Log.i(TAG, "Install via Intent (usuario pode ver prompt do sistema)")
        RemoteLogger.log("info", "ota", "Atualização: instalação por prompt do sistema")
        installViaIntent(file)
    }

    /**
     * Baixa o APK pra um diretório externo que o FileProvider consegue
     * compartilhar. Usa getExternalFilesDir(Downloads) ou o cache do app.
     * Retorna o File resultante ou null em caso de erro.
     */
    private suspend fun downloadApk(
        url: String,
        expectedSize: Long?
    ): File? = withContext(Dispatchers.IO) {
        val outDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: context.cacheDir
        val outFile = File(outDir, APK_FILENAME)

        // Limpa versão anterior se existir
        if (outFile.exists()) outFile.delete()

        try {
            val client = SslHelper.createDownloadClientBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .build()

            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Download HTTP ${response.code}")
                    return@withContext null
                }
                response.body?.byteStream()?.use { input ->
                    FileOutputStream(outFile).use { output ->
                        input.copyTo(output, bufferSize = 64 * 1024)
                    }
                } ?: return@withContext null

                if (expectedSize != null && expectedSize > 0 && outFile.length() != expectedSize) {
                    Log.w(TAG, "Tamanho final difere do esperado (${outFile.length()} vs $expectedSize)")
                    outFile.delete()
                    return@withContext null
                }
                outFile
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao baixar APK: ${e.message}", e)
            outFile.delete()
            null
        }
    }

    /**
     * Retorna o APK pronto para instalar: reaproveita o download anterior se a
     * versão bate (evita re-baixar a cada tentativa / reativação), senão baixa.
     * Revalida integridade do arquivo em cache (tamanho + SHA-256) antes de usar.
     */
    private suspend fun ensureApkDownloaded(
        downloadUrl: String,
        versionCode: Int,
        sizeBytes: Long?,
        sha256: String?
    ): File? = withContext(Dispatchers.IO) {
        val outDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        val outFile = File(outDir, APK_FILENAME)
        val cachedOk = outFile.exists() && outFile.length() > 0 &&
            getPrefs().getInt(PREF_DOWNLOADED_VERSION, 0) == versionCode
        if (cachedOk) {
            val sizeMatch = sizeBytes == null || sizeBytes <= 0 || outFile.length() == sizeBytes
            val shaMatch = sha256.isNullOrBlank() ||
                outFile.sha256Of()?.equals(sha256, ignoreCase = true) == true
            if (sizeMatch && shaMatch) {
                Log.i(TAG, "Reaproveitando APK v$versionCode ja baixado (${outFile.length()} bytes)")
                return@withContext outFile
            }
            Log.w(TAG, "APK em cache invalido (size/sha); re-baixando")
        }
        val downloaded = downloadApk(downloadUrl, sizeBytes) ?: return@withContext null
        if (!sha256.isNullOrBlank()) {
            val actual = downloaded.sha256Of()
            if (actual == null || !actual.equals(sha256, ignoreCase = true)) {
                Log.e(TAG, "Checksum SHA-256 nao confere; abortando install.")
                RemoteLogger.log("error", "ota", "Atualização abortada: SHA-256 do APK não confere")
                downloaded.delete()
                getPrefs().edit().remove(PREF_DOWNLOADED_VERSION).apply()
                return@withContext null
            }
        }
        getPrefs().edit().putInt(PREF_DOWNLOADED_VERSION, versionCode).apply()
        downloaded
    }

    /** SHA-256 em hex minúsculo do arquivo, ou null em erro. */
    private fun File.sha256Of(): String? = try {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        md.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        Log.e(TAG, "Falha calculando SHA-256: ${e.message}")
        null
    }

    /**
     * Tenta instalar silenciosamente via PackageInstaller Session.
     * Sem Device Owner costuma ser bloqueado com SecurityException.
     */
    private fun installSilently(file: File): Boolean {
        return try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply {
                setAppPackageName(context.packageName)
            }
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)

            session.use {
                // A failed write or commit abandons the session, so its staged files are removed.
                try {
                    session.openWrite("playtvi.apk", 0, file.length()).use { output ->
                        file.inputStream().use { input ->
                            input.copyTo(output)
                        }
                        session.fsync(output)
                    }

                    val intent = Intent(context, AppUpdateInstallReceiver::class.java)
                    val pending = android.app.PendingIntent.getBroadcast(
                        context,
                        0,
                        intent,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_MUTABLE
                    )
                    session.commit(pending.intentSender)
                } catch (e: Exception) { session.abandon(); throw e }
            }
            true
        } catch (e: SecurityException) {
            Log.d(TAG, "PackageInstaller bloqueado (sem Device Owner): ${e.message}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "PackageInstaller falhou, vai cair em Intent: ${e.message}")
            false
        }
    }

    /**
     * Fallback: abre o instalador padrão do Android via Intent.ACTION_VIEW.
     */
    private fun installViaIntent(file: File) {
        try {
            val authority = "${context.packageName}.updateprovider"
            val contentUri = FileProvider.getUriForFile(context, authority, file)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "Falha ao iniciar instalacao via Intent: ${e.message}", e)
            PreferencesManager.updateHelper.clearUpdateInstalling(context)
            RemoteLogger.log("error", "ota", "Atualização: aparelho não abriu o instalador (${e.javaClass.simpleName}) — instale pelo download")
        }
    }

    companion object {
        private const val TAG = "AppUpdateManager"
        private const val APK_FILENAME = "playtvi-update.apk"

        /** versionCode deste build, comparado com o do servidor. */
        private const val CURRENT_VERSION_CODE = 70

        /** Espera após falha no download do APK (30 min). */
        private const val DOWNLOAD_FAILURE_BACKOFF_MS = 30L * 60 * 1000

        /** Só tenta instalar a MESMA versão a cada 6h (evita martelar o instalador). */
        private const val INSTALL_ATTEMPT_COOLDOWN_MS = 6L * 60 * 60 * 1000
        private const val KEY_LAST_INSTALL_ATTEMPT_VC = "install_attempt_version_code"
        private const val KEY_LAST_INSTALL_ATTEMPT_AT = "install_attempt_at"
        /** versionCode do APK JÁ baixado em cache (pra reaproveitar instead of re-baixar). */
        private const val PREF_DOWNLOADED_VERSION = "downloaded_version_code"
    }
}
