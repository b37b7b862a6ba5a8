package app.autostart

import java.util.TimeZone

/** Fuso horário do aparelho para o painel: o que o servidor mandou (se válido) ou o do sistema. */
object TimeZoneSource {
    fun resolvedTimeZone(): TimeZone {
        val id = RemoteFlags.timezone
        if (!id.isNullOrBlank() && id in TimeZone.getAvailableIDs()) return TimeZone.getTimeZone(id)
        return TimeZone.getDefault()
    }
}
