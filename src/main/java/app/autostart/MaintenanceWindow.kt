package app.autostart

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

/**
 * Janela de manutenção (+5min) ancorada no REBOOT REAL do aparelho.
 *
 * Regras:
 *   - `ensureCooldown` só inicia a janela se a restante for menor que a pedida (ou ela for
 *     de outro reboot).
 *   - Após um reboot real (boot_id muda), a janela expira na hora.
 *   - `until_elapsed` usa o relógio monotônico (`elapsedRealtime`), que não depende da hora
 *     do relógio de parede.
 */
object MaintenanceWindow {

    private const val PREFS_NAME = "playtv_maintenance"
    /**
     * This stores an elapsedRealtime deadline. It only means something within the boot saved under
     * KEY_BOOT_ID, because that clock restarts at zero on reboot.
     */
    private const val KEY_UNTIL_ELAPSED = "until_elapsed"
    private const val KEY_BOOT_ID = "boot_id"

    // Momento em que o usuário saiu (markUserLeft): a janela de não-notificar passa a ser
    // de 5min contados dali, no mesmo boot.
    private const val KEY_USER_LEFT_ELAPSED = "user_left_at"
    private const val KEY_USER_LEFT_BOOT = "user_left_boot"
    private const val USER_LEFT_DURATION_MS = 5 * 60_000L

    /** Id do "boot atual": preferência: Settings.Global.BOOT_COUNT; fallback: horário do
     * reboot calculado (currentTimeMillis − elapsedRealtime) em blocos de 2min. */
    @SuppressLint("InlinedApi")
    fun getBootId(context: Context): String {
        return try {
            val bootCount = Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.BOOT_COUNT,
                -1
            )
            // The default of -1 means the setting is missing. Throwing sends that case to the same
            // fallback as a read error.
            if (bootCount >= 0) {
                "c$bootCount"
            } else {
                throw IllegalStateException("boot_count indisponível")
            }
        } catch (e: Exception) {
            // The boot's wall-clock time is now minus uptime, bucketed into 2-minute slots so
            // small drift between calls gives the same id. For example, 1_000_000_000 ms gives
            // "t8333". A clock change that crosses a bucket edge gives a new id, which ends the
            // windows.
            val bootReferenceMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
            "t${bootReferenceMs / 120_000L}"
        }
    }

    fun getPreferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Ms restantes da janela de cooldown; 0 se expirada, de outro boot ou ausente. */
    fun getCooldownRemaining(context: Context): Long {
        val prefs = try {
            getPreferences(context)
        } catch (e: Exception) {
            return 0L
        }
        val untilElapsed = prefs.getLong(KEY_UNTIL_ELAPSED, 0L)
        if (untilElapsed <= 0L) return 0L

        // The boot id must be checked before the deadline. After a reboot, the restarted clock
        // would make an old deadline look like it is still in the future.
        if (prefs.getString(KEY_BOOT_ID, null) != getBootId(context)) {
            prefs.edit().remove(KEY_UNTIL_ELAPSED).apply()  // janela de um boot anterior
            return 0L
        }

        // For example, a deadline of 400_000 at elapsed 100_000 leaves 300_000 ms.
        val remaining = untilElapsed - SystemClock.elapsedRealtime()
        // Only the deadline is dropped; a user-left mark set meanwhile keeps its own window.
        return if (remaining <= 0L) {
            prefs.edit().remove(KEY_UNTIL_ELAPSED).apply()
            0L
        } else {
            remaining
        }
    }

    /**
     * This always overwrites the window, even a longer one. The multiplication is done in Long, so
     * large minute values do not overflow Int.
     */
    fun startCooldown(context: Context, minutes: Int) {
        getPreferences(context)
            .edit()
            .putLong(KEY_UNTIL_ELAPSED, SystemClock.elapsedRealtime() + minutes * 60_000L)
            .putString(KEY_BOOT_ID, getBootId(context))
            .apply()
    }

    /**
     * Garante a janela de [minutes] a partir de agora, se a janela restante do MESMO boot
     * for menor que isso.
     */
    fun ensureCooldown(context: Context, minutes: Int = 5) {
        // A longer window is never shortened. With 8 min left and minutes=5, nothing changes. With
        // 2 min left, the window restarts at 5 min.
        if (getCooldownRemaining(context) < minutes * 60_000L) {
            startCooldown(context, minutes)
        }
    }

    /** true se ainda está dentro da janela de cooldown. */
    fun isCooldownActive(context: Context): Boolean = getCooldownRemaining(context) > 0L

    /**
     * Marca que o usuário acabou de sair: a janela de não-notificar roda por 5min
     * a partir deste momento. NÃO muta a janela de cooldown do boot.
     */
    fun markUserLeft(context: Context) {
        // Write failures are ignored. In that case no leave window exists and nothing is
        // suppressed by it.
        try {
            getPreferences(context)
                .edit()
                .putLong(KEY_USER_LEFT_ELAPSED, SystemClock.elapsedRealtime())
                .putString(KEY_USER_LEFT_BOOT, getBootId(context))
                .apply()
        } catch (e: Exception) {}
    }

    /** Descarta a marca de saída do usuário. */
    fun clearUserLeftMark(context: Context) {
        try {
            val prefs = getPreferences(context)
            // Only the timestamp is removed. The stale boot key is harmless because a missing
            // timestamp returns 0 before the boot key is read.
            if (prefs.contains(KEY_USER_LEFT_ELAPSED)) {
                prefs.edit().remove(KEY_USER_LEFT_ELAPSED).apply()
            }
        } catch (e: Exception) {}
    }

    /** Ms restantes da janela ancorada no `markUserLeft`; 0 se expirada/de outro boot/ausente. */
    fun getUserLeftRemaining(context: Context): Long {
        val prefs = try {
            getPreferences(context)
        } catch (e: Exception) {
            return 0L
        }
        val leftAt = prefs.getLong(KEY_USER_LEFT_ELAPSED, 0L)
        if (leftAt <= 0L) return 0L
        if (prefs.getString(KEY_USER_LEFT_BOOT, null) != getBootId(context)) return 0L
        val end = leftAt + USER_LEFT_DURATION_MS
        // For example, leaving at 1_000_000 and reading at 1_120_000 leaves 180_000 ms.
        return (end - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    }

    /**
     * The boot id keys stay, but both readers return 0 when their timestamp is missing.
     */
    fun clearCooldown(context: Context) {
        getPreferences(context)
            .edit()
            .remove(KEY_UNTIL_ELAPSED)
            // Também descarta a marca de saída do usuário.
            .remove(KEY_USER_LEFT_ELAPSED)
            .apply()
    }

    /**
     * true se a notificação deve ser SUPRIMIDA, seja pela janela de cooldown OU pela janela
     * de saída do usuário (5min a partir de markUserLeft).
     */
    fun isSuppressed(context: Context): Boolean = getMaxRemaining(context) > 0L

    /** Ms restantes da janela que estiver mais longa (cooldown ou saída do usuário). */
    fun getMaxRemaining(context: Context): Long =
        maxOf(getCooldownRemaining(context), getUserLeftRemaining(context))
}
