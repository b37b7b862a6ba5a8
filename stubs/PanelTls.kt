// Stands in for the panel's public TLS certificate and for the device's trusted roots: a CA made
// here signs a certificate for the panel's three host names, and that CA becomes the JVM's trust
// store. Used by the stand-in panel (Panel.kt); not part of the app.
package stubs

import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okhttp3.tls.decodeCertificatePem

internal object PanelTls {

    val HOSTS = listOf("api.streaming.example", "ws.signage.example", "connect.signage.example")

    // System properties are shared by every Robolectric sandbox (class loader) of the JVM, so all of
    // them serve and trust the same certificates.
    private const val PROP_ROOT = "stubs.panel.rootPem"
    private const val PROP_SERVER = "stubs.panel.serverPem"
    private const val PROP_STORE = "stubs.panel.trustStore"
    private const val PROP_CA = "stubs.panel.caPem"

    /** Certificates the server side presents (server certificate + CA). */
    val serverCertificates: HandshakeCertificates by lazy {
        val (rootPem, serverPem) = pems()
        HandshakeCertificates.Builder()
            .heldCertificate(HeldCertificate.decode(serverPem), rootPem.decodeCertificatePem())
            .build()
    }

    /** The CA with its key, to sign more certificates that the device trusts. */
    val ca: HeldCertificate by lazy { pems(); HeldCertificate.decode(System.getProperty(PROP_CA)) }

    private fun pems(): Pair<String, String> = synchronized(System.getProperties()) {
        val root0 = System.getProperty(PROP_ROOT)
        val server0 = System.getProperty(PROP_SERVER)
        if (root0 != null && server0 != null) return root0 to server0
        val now = System.currentTimeMillis()
        val day = TimeUnit.DAYS.toMillis(1)
        val root = HeldCertificate.Builder()
            .certificateAuthority(0)
            .commonName("Panel stand-in CA")
            .validityInterval(now - day, now + 730 * day)
            .build()
        val server = HeldCertificate.Builder()
            .signedBy(root)
            .commonName(HOSTS[0])
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }
            .validityInterval(now - day, now + 730 * day)
            .build()
        val rootPem = root.certificatePem()
        val serverPem = server.certificatePem() + server.privateKeyPkcs8Pem()
        System.setProperty(PROP_ROOT, rootPem)
        System.setProperty(PROP_SERVER, serverPem)
        System.setProperty(PROP_CA, rootPem + root.privateKeyPkcs8Pem())
        rootPem to serverPem
    }

    /**
     * Makes the JVM trust the stand-in's CA (javax.net.ssl.trustStore*), as a device trusts the
     * panel's real CA. Must run before the first TLS call of the app code, because SslHelper keeps
     * its system trust manager once built. (Robolectric's default hostname verifier, which SslHelper's
     * own verifier calls, checks the names for real.)
     */
    fun installTrust(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(PROP_STORE) == null) {
            val store = KeyStore.getInstance("JKS").apply {
                load(null, null)
                setCertificateEntry("panel-stand-in-ca", pems().first.decodeCertificatePem())
            }
            val file = File.createTempFile("panel-stand-in-ca", ".jks").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "changeit".toCharArray()) }
            System.setProperty(PROP_STORE, file.absolutePath)
        }
        System.setProperty("javax.net.ssl.trustStore", System.getProperty(PROP_STORE))
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "JKS")
        Unit
    }
}
