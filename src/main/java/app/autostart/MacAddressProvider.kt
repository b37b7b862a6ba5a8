package app.autostart

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.util.Log

import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * Provedor de IDENTIFICADOR ESTÁVEL do dispositivo.
 *
 * Ordem de tentativa:
 * 1) MAC real do hardware (wlan0, eth0, demais interfaces e, por último, WifiManager).
 *    O MAC falso "02:00:00:00:00:00" é ignorado.
 * 2) ANDROID_ID, devolvido com o prefixo "android_id:" (exceto o id conhecido de ROMs com bug).
 * 3) Se nada disso existir, devolve o sentinela "02:00:00:00:00:00".
 */
object MacAddressProvider {

    /** Sentinela devolvido quando não há identificador (também o MAC falso do Android). */
    private const val UNIVERSAL_SENTINEL = "02:00:00:00:00:00"

    /** ANDROID_ID que aparece em ROMs com bug (igual em vários aparelhos). */
    private const val KNOWN_BAD_ANDROID_ID = "9774d56d682e549c"

    /**
     * Returns one of three forms: a MAC such as "A4:5E:60:12:34:56", "android_id:" followed by the
     * id, or the sentinel. The prefix tells callers which source was used.
     */
    fun getDeviceId(context: Context): String {
        // 1) MAC real do hardware (quando a ROM expõe)
        readInterfaceMac("wlan0")?.let { return it }
        readInterfaceMac("eth0")?.let { return it }

        // All interfaces are scanned only after the two named ones, so wlan0 and then eth0 win
        // over any interface listed earlier.
        findInterfaceMac()?.let { return it }
        getWifiMac(context)?.let { return it }

        // 2) ANDROID_ID
        try {
            val androidId =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (!androidId.isNullOrBlank()) {
                // The id is lowercased only to compare it with the known id. The returned value
                // keeps its original case.
                val clean = androidId.lowercase(Locale.ROOT)
                // O id bugado é compartilhado entre aparelhos — nesse caso NÃO serve como identidade.
                if (clean != KNOWN_BAD_ANDROID_ID) {
                    return "android_id:$androidId"
                }
            }
        } catch (e: Exception) {
            // Sem ANDROID_ID — cai no sentinela.
        }

        // 3) Sentinela
        return UNIVERSAL_SENTINEL
    }

    // ===================== MAC REAL (best effort) =====================

    /** MAC de uma interface específica do sistema (wlan0, eth0...). */
    @SuppressLint("HardwareIds")
    fun readInterfaceMac(name: String): String? {
        return try {
            // An interface name that does not exist gives null without a log line.
            val byName = NetworkInterface.getByName(name) ?: return null
            formatMac(byName.hardwareAddress)
        } catch (e: Exception) {
            Log.w("MacAddressProvider", "Erro lendo MAC de $name: ${e.message}")
            null
        }
    }

    /** Procura o primeiro MAC válido entre todas as interfaces de rede. */
    @SuppressLint("HardwareIds")
    fun findInterfaceMac(): String? {
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                val mac = formatMac(networkInterface.hardwareAddress) ?: continue
                // Interfaces reporting the placeholder MAC are skipped rather than ending the
                // scan. The first acceptable one, in enumeration order, wins.
                if (mac != UNIVERSAL_SENTINEL && mac != "00:00:00:00:00:00") return mac
            }
            null
        } catch (e: Exception) {
            Log.w("MacAddressProvider", "Erro enumerando interfaces: ${e.message}")
            null
        }
    }

    /**
     * Último recurso: WifiInfo.getMacAddress(). Aceitamos só se não vier vazio nem
     * 02:00:00:00:00:00.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getWifiMac(context: Context): String? {
        return try {
            val appContext = context.applicationContext
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            // Uppercasing makes the sentinel comparison case-insensitive. A null connectionInfo
            // yields null.
            val macRaw = wifiManager.connectionInfo?.macAddress
                ?.uppercase(Locale.ROOT)?.trim()

            if (macRaw.isNullOrEmpty() || macRaw == UNIVERSAL_SENTINEL) {
                null
            } else {
                macRaw
            }
        } catch (e: Exception) {
            Log.w("MacAddressProvider", "Erro lendo MAC via WifiManager: ${e.message}")
            null
        }
    }

    /**
     * Only 6-byte addresses are accepted. %02X on a negative Byte prints its unsigned value, so
     * bytes 0x0A, -1 give "0A:FF".
     */
    fun formatMac(bytes: ByteArray?): String? {
        if (bytes == null || bytes.size != 6) return null

        val sb = StringBuilder(17)
        for (i in bytes.indices) {
            if (i > 0) sb.append(':')
            sb.append(String.format("%02X", bytes[i]))
        }
        val mac = sb.toString()

        // All zeros means no address is assigned. Returning null lets the caller try the next
        // source.
        if (mac == "00:00:00:00:00:00") return null
        return mac
    }
}
