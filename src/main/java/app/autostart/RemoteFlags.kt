package app.autostart

import com.selronix.player.sync.api.AppFlags

/**
 * Flags enviadas pelo servidor na resposta do telemetry.php. Um campo ausente mantém o valor
 * anterior; null enquanto o servidor nunca mandou.
 */
object RemoteFlags {
    @Volatile private var tlsMode: String? = null
    @Volatile var telemetryIntervalS: Int? = null
        private set
    @Volatile var surfaceMode: String? = null
        private set
    @Volatile var timezone: String? = null
        private set

    /** tls_mode "enforce": o painel pede validação TLS estrita. */
    val enforceTls: Boolean
        get() = tlsMode.equals("enforce", ignoreCase = true)

    fun updateFromRemote(flags: AppFlags?) {
        if (flags == null) return
        flags.tlsMode?.let { tlsMode = it }
        flags.telemetryIntervalS?.takeIf { it > 0 }?.let { telemetryIntervalS = it }
        flags.surfaceMode?.let { surfaceMode = it }
        flags.timezone?.let { timezone = it }
    }
}
