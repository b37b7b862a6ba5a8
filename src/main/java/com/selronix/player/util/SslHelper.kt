package com.selronix.player.util

import android.content.Context

import com.selronix.player.R
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.sync.ScreenSync

import app.autostart.RemoteFlags
import config.StationIdProvider

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

import org.json.JSONObject

object SslHelper {

    // Contexto da aplicação, usado para ler as raízes embarcadas
    @Volatile
    private var appContext: Context? = null

    fun setAppContext(context: Context) {
        appContext = context.applicationContext
    }

    // Falhas repetidas do mesmo (kind|detail) são reportadas no máximo uma vez por hora
    private const val REPORT_DEDUP_WINDOW_MS = 60 * 60 * 1000L
    private val lastLoggedTimes = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Walks the whole cause chain, so an expiry wrapped in another exception type is still found.
     * A message containing "expired" or "not yet valid" (any case) also counts.
     */
    fun isExpiredError(throwable: Throwable?): Boolean {
        var cause: Throwable? = throwable
        while (cause != null) {
            if (cause is java.security.cert.CertificateExpiredException ||
                cause is java.security.cert.CertificateNotYetValidException
            ) return true
            val msg = cause.message ?: ""
            if (msg.contains("expired", ignoreCase = true) ||
                msg.contains("not yet valid", ignoreCase = true)
            ) return true
            cause = cause.cause
        }
        return false
    }

    private fun reportTlsFailure(kind: String, detail: String) {
        // Only the first 120 characters of detail form the key, so failures that differ only after
        // that point share one hourly report.
        val key = "$kind|${detail.take(120)}"
        val now = android.os.SystemClock.elapsedRealtime()
        val lastAt = lastLoggedTimes[key]
        // elapsedRealtime is monotonic, so changing the wall clock neither repeats nor suppresses
        // reports.
        if (lastAt != null && now - lastAt < REPORT_DEDUP_WINDOW_MS) return
        lastLoggedTimes[key] = now
        val enforce = RemoteFlags.enforceTls
        android.util.Log.w("SslHelper", "TLS $kind: $detail (enforce=$enforce)")
        try {
            RemoteLogger.log(
                "warning", "tls", "Falha de validação TLS ($kind)",
                JSONObject().apply {
                    put("kind", kind)
                    put("detail", detail.take(400))
                    put("enforce", enforce)
                }.toString()
            )
        } catch (e: Exception) { /* falha ao reportar é ignorada - só o logcat acima */ }
    }

    // Valida a cadeia contra as âncoras (com data override), ignorando hostname.
    // Usado para aceitar uma cadeia genuína porém expirada sob a data do aparelho
    private fun validatesChainAt(chain: Array<out X509Certificate>, date: java.util.Date): Boolean {
        return try {
            val cf = java.security.cert.CertificateFactory.getInstance("X.509")
            // Drops any chain certificate that is itself an anchor, so the path handed to PKIX
            // holds only certificates below an anchor.
            val serverCerts = chain.filterNot { c -> trustAnchors.any { it.trustedCert == c } }
            val params = java.security.cert.PKIXParameters(trustAnchors).apply {
                isRevocationEnabled = false
                // Validity periods are checked against this date instead of the device clock.
                // Revocation is off, so only anchor, signatures and dates decide.
                this.date = date
            }
            val cpv = java.security.cert.CertPathValidator.getInstance("PKIX")
            cpv.validate(cf.generateCertPath(serverCerts), params)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun getValidationDate(): java.util.Date? {
        return try {
            when {
                ScreenSync.hasClockFix() -> java.util.Date(ScreenSync.serverNowMs())
                // Sem fix do servidor: relógio anterior a um piso fixo usa o piso como data
                System.currentTimeMillis() < 1794235092451L -> java.util.Date(1794235092451L)
                else -> null
            }
        } catch (e: Exception) { null }
    }

    // Trust manager efetivo: loga erros de validação e rejeita a cadeia
    val trustManager: X509TrustManager = object : X509TrustManager {
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            // Valida em 3 camadas: sistema -> raizes embarcadas -> fallback com data confiavel
            val managers = listOfNotNull(systemTrustManager, embeddedTrustManager)
            var err: Throwable? = null
            for (tm in managers) {
                try {
                    tm.checkServerTrusted(chain, authType)
                    return
                } catch (e: Exception) {
                    // An expiry stays the error, so a later untrusted-anchor error cannot hide it
                    // from the date fallback below.
                    if (!isExpiredError(err)) err = e
                }
            }
            // Fallback pontual: cadeia genuina porem vencida (ou ainda invalida) sob a data real
            // do aparelho. Validam ancora + assinaturas com data override; so' identidade de host
            // nao e' checada aqui (hostnameVerifier abaixo cobre)
            if (isExpiredError(err)) {
                val date = getValidationDate()
                // A null date means no replacement date applies, so the chain is rejected as
                // before.
                if (date != null && validatesChainAt(chain, date)) return
            }
            val subject = chain.firstOrNull()?.subjectX500Principal?.name
            val issuer = chain.firstOrNull()?.issuerX500Principal?.name
            reportTlsFailure("cert", "$subject <- $issuer: ${err?.message}")
            // Always throws a CertificateException. If no manager existed, err is null and the
            // wrapper has no cause.
            throw (err as? CertificateException ?: CertificateException(err))
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}

        override fun getAcceptedIssuers(): Array<X509Certificate> =
            trustAnchors.map { it.trustedCert }.toTypedArray()
    }

    private val defaultHostnameVerifier: HostnameVerifier by lazy {
        javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier()
    }

    val hostnameVerifier: HostnameVerifier = HostnameVerifier { hostname, session ->
        val ok = try {
            defaultHostnameVerifier.verify(hostname, session)
        } catch (e: Exception) { false }
        // This only logs. The default verifier's verdict is returned unchanged.
        if (!ok) {
            val certCn = try {
                session.peerCertificates.firstOrNull()
                    ?.let { it as? X509Certificate }?.subjectX500Principal?.name
            } catch (e: Exception) { null }
            reportTlsFailure("hostname", "$hostname != $certCn")
        }
        // Propaga a recusa nativa (após logar acima).
        ok
    }

    // ----- Raizes embarcadas -----

    /** Raizes embarcadas lidas de um recurso raw do APK. */
    private val embeddedRoots: List<X509Certificate> by lazy {
        // Lazy caches the result, so setAppContext must run before the first TLS use. Otherwise
        // the embedded roots stay empty for the whole process.
        val ctx = appContext ?: return@lazy emptyList()
        try {
            ctx.resources.openRawResource(R.raw.ca_bundle).use { stream ->
                java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificates(stream)
                    .filterIsInstance<X509Certificate>()
            }
        } catch (e: Exception) {
            android.util.Log.e("SslHelper", "Falha ao carregar raizes embarcadas: ${e.message}")
            emptyList()
        }
    }

    /** Trust manager sobre um KeyStore com as raízes embarcadas. */
    private val embeddedTrustManager: X509TrustManager? by lazy {
        // With no embedded roots there is no embedded manager, and only the system roots apply.
        if (embeddedRoots.isEmpty()) return@lazy null
        try {
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                // Loading with nulls creates an empty keystore, which must happen before entries
                // can be added.
                load(null, null)
                // The index keeps every alias distinct.
                embeddedRoots.forEachIndexed { i, cert -> setCertificateEntry("ptv_root_$i", cert) }
            }
            createTrustManager(ks)
        } catch (e: Exception) {
            android.util.Log.e("SslHelper", "Falha ao montar trust manager embarcado: ${e.message}")
            null
        }
    }
    /**
     * A null keystore makes the factory use the platform's default roots.
     */
    private val systemTrustManager: X509TrustManager? by lazy { createTrustManager(null) }
    val sslSocketFactory: SSLSocketFactory by lazy {
        try {
            val sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is offered.
            sslContext.init(null, arrayOf(trustManager), SecureRandom())
            sslContext.socketFactory
        } catch (e: Exception) {
            android.util.Log.e("SslHelper", "Failed to create custom SSLSocketFactory, using default", e)
            SSLContext.getDefault().socketFactory
        }
    }

    val headerInterceptor = okhttp3.Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("X-App-Version", "2.7.3")
            .apply {
                // X-Station-Id is sent only when an id is available.
                StationIdProvider.currentId()?.let { header("X-Station-Id", it) }
            }
            .build()
        chain.proceed(request)
    }
    /**
     * One pool is shared by every client built here, because applySslConfig installs it.
     */
    val connectionPool: ConnectionPool = ConnectionPool(
        maxIdleConnections = 5,
        keepAliveDuration = 5,
        timeUnit = TimeUnit.MINUTES
    )

    // Fábrica de cliente para downloads.
    // Timeouts mais longos e sem timeout de call para permitir downloads lentos
    fun createDownloadClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .applySslConfig()

    // Fábrica de cliente para streaming de vídeo: sem readTimeout, com ping a cada 30s
    fun createStreamingClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .applySslConfig()

    // Cliente para chamadas de API com timeouts curtos — falha rápido e inclui retryOnConnectionFailure
    fun createApiClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .applySslConfig()

    // Âncoras consolidadas (sistema + embarcadas)
    val trustAnchors: Set<java.security.cert.TrustAnchor> by lazy {
        val anchors = mutableSetOf<java.security.cert.TrustAnchor>()
        try {
            // Raízes confiáveis do trust manager default do sistema
            systemTrustManager?.acceptedIssuers?.forEach { anchors.add(java.security.cert.TrustAnchor(it, null)) }
        } catch (e: Exception) {}

        for (root in embeddedRoots) {
            anchors.add(java.security.cert.TrustAnchor(root, null))
        }
        anchors
    }

    /**
     * Every builder gets the same socket factory, trust manager, hostname verifier, header
     * interceptor and pool.
     */
    fun OkHttpClient.Builder.applySslConfig(): OkHttpClient.Builder = this
        .sslSocketFactory(sslSocketFactory, trustManager)
        .hostnameVerifier(hostnameVerifier)
        .addInterceptor(headerInterceptor)
        .connectionPool(connectionPool)

    private fun createTrustManager(keystore: KeyStore?): X509TrustManager? {
        return try {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(keystore)
            // Takes the first X509 manager. Null if there is none or the factory fails.
            tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
        } catch (e: Exception) {
            android.util.Log.e("SslHelper", "TrustManagerFactory falhou: ${e.message}")
            null
        }
    }
}
