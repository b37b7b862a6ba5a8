/*
 * Runs a time-of-day brightness schedule. A JSON array of objects with "start_time" ("HH:MM") and
 * "brightness_percent" (0–100) is parsed into entries sorted by minutes since midnight, and the
 * raw array is stored in "app_prefs" with an active flag. A coroutine loop wakes every minute and
 * applies the entry whose start is the latest one not after the current time. restoreSchedule
 * rebuilds the state from prefs, updateSchedule replaces it from new JSON, and clearSchedule stops
 * the loop and erases the stored data. All of these share the schedule, lastAppliedPercent and
 * scheduleJob fields.
 */
package app.autostart

import android.app.Activity
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Gerencia o agendamento de brilho por horário.
 * Responsável por carregar, salvar, aplicar e agendar a tarefa que muda o brilho conforme o horário configurado.
 */
class BrightnessScheduler(private val appContext: Context) {

    companion object {
        private const val KEY_BRIGHTNESS_SCHEDULE_JSON = "brightness_schedule_json"
        private const val KEY_BRIGHTNESS_SCHEDULE_ACTIVE = "brightness_schedule_active"
    }

    data class ScheduleEntry(val hour: Int, val minute: Int, val brightnessPercent: Int) {
        /**
         * Minutes since midnight, used for sorting and comparison; for example 07:30 gives 450.
         */
        val toMinutes: Int get() = hour * 60 + minute
    }

    private var schedule: List<ScheduleEntry> = emptyList()
    /**
     * -1 means nothing has been applied yet. parseSchedule only keeps values from 0 to 100, so
     * resetting this to -1 forces the next check to apply.
     */
    private var lastAppliedPercent: Int = -1
    /**
     * At most one loop is tracked; startScheduleLoop cancels the previous job before launching a
     * new one.
     */
    private var scheduleJob: Job? = null

    /**
     * Verifica qual brilho deve estar ativo agora e aplica se mudou.
     */
    fun applyCurrentBrightness(activity: Activity) {
        // With no entries, brightness is left as it is.
        if (schedule.isEmpty()) return

        val now = Calendar.getInstance()
        val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        // Encontra a faixa ativa: a última entrada cujo startTime <= now (ou a última de todas se agora está antes da primeira)
        val sorted = schedule.sortedBy { it.toMinutes }
        var activeEntry: ScheduleEntry? = null
        // Walks from the latest start time down. With 07:00→80% and 22:00→20%, at 23:15 (1395) the
        // first entry at or before now is 22:00, so 20% is chosen.
        for (e in sorted.asReversed()) {
            if (e.toMinutes <= nowMinutes) {
                activeEntry = e
                break
            }
        }
        // Se agora é antes da primeira entrada do dia, usa a última do dia anterior
        if (activeEntry == null) {
            // Wraps around midnight. In the example above, at 05:00 (300) no entry starts at or
            // before now, so 22:00 (20%) stays active.
            activeEntry = sorted.last()
        }

        // Only the percent is compared, so the per-minute loop and consecutive entries with equal
        // percents cause no repeated apply.
        if (activeEntry.brightnessPercent != lastAppliedPercent) {
            Log.i("BrightnessScheduler", "Schedule: aplicando ${activeEntry.brightnessPercent}% " +
                    "(faixa %02d:%02d, agora %02d:%02d)".format(
                        activeEntry.hour, activeEntry.minute, nowMinutes / 60, nowMinutes % 60))
            ScreenBrightness.applyBrightness(activity, activeEntry.brightnessPercent, true)
            lastAppliedPercent = activeEntry.brightnessPercent
        }
    }

    fun clearSchedule() {
        stopScheduleLoop()
        schedule = emptyList()
        lastAppliedPercent = -1
        // Setting the flag to false makes loadSchedule return an empty schedule on the next start.
        appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_BRIGHTNESS_SCHEDULE_JSON)
            .putBoolean(KEY_BRIGHTNESS_SCHEDULE_ACTIVE, false)
            .apply()
        Log.i("BrightnessScheduler", "Schedule limpo")
    }

    fun hasSchedule(): Boolean = schedule.isNotEmpty()

    fun loadSchedule() {
        val prefs = appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val active = prefs.getBoolean(KEY_BRIGHTNESS_SCHEDULE_ACTIVE, false)
        // The active flag gates loading; a stored JSON string is ignored while the flag is false.
        if (!active) {
            schedule = emptyList()
            return
        }
        val json = prefs.getString(KEY_BRIGHTNESS_SCHEDULE_JSON, null)
        if (json.isNullOrEmpty()) {
            schedule = emptyList()
            return
        }
        try {
            // Malformed JSON throws here and is caught below, leaving the schedule empty.
            schedule = parseSchedule(JSONArray(json))
            if (schedule.isNotEmpty()) {
                Log.i("BrightnessScheduler", "Schedule carregado: ${schedule.size} faixas")
            }
        } catch (e: Exception) {
            Log.e("BrightnessScheduler", "Erro ao carregar schedule", e)
            schedule = emptyList()
        }
    }

    /** Converte JSONArray em lista de ScheduleEntry, validando dados */
    fun parseSchedule(arr: JSONArray): List<ScheduleEntry> {
        val entries = mutableListOf<ScheduleEntry>()
        for (i in 0 until arr.length()) {
            // Invalid items are skipped one by one rather than rejecting the whole array. A
            // missing percent defaults to -1 and is dropped.
            val obj = arr.optJSONObject(i) ?: continue
            val startTime = obj.optString("start_time", "")
            val percent = obj.optInt("brightness_percent", -1)
            if (percent < 0 || percent > 100) continue

            // "7:5" is accepted as 07:05, while "07:30:00" and "24:00" are rejected.
            val parts = startTime.split(":")
            if (parts.size != 2) continue
            val h = parts[0].toIntOrNull() ?: continue
            val m = parts[1].toIntOrNull() ?: continue
            if (h < 0 || h >= 24 || m < 0 || m >= 60) continue

            entries.add(ScheduleEntry(h, m, percent))
        }
        // Equal start times are both kept in their input order.
        return entries.sortedBy { it.toMinutes }
    }

    /**
     * Stores the raw array, not the filtered entries. The flag turns true for any non-empty array,
     * even one whose items are all invalid; such an array later loads as empty.
     */
    fun saveSchedule(arr: JSONArray) {
        appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BRIGHTNESS_SCHEDULE_JSON, arr.toString())
            .putBoolean(KEY_BRIGHTNESS_SCHEDULE_ACTIVE, arr.length() > 0)
            .apply()
    }

    fun updateSchedule(scope: CoroutineScope, activity: Activity, scheduleJson: JSONArray) {
        schedule = parseSchedule(scheduleJson)
        saveSchedule(scheduleJson)

        if (schedule.isEmpty()) {
            stopScheduleLoop()
            Log.i("BrightnessScheduler", "Schedule vazio recebido — desativado")
            return
        }

        Log.i("BrightnessScheduler", "Schedule atualizado: ${schedule.size} faixas")
        // Reset so the new schedule is applied now even if its percent equals the last one
        // applied.
        lastAppliedPercent = -1
        applyCurrentBrightness(activity)
        startScheduleLoop(scope, activity)
    }

    /**
     * Does not apply immediately; the first apply comes from the loop, one minute later.
     */
    fun restoreSchedule(scope: CoroutineScope, activity: Activity) {
        loadSchedule()
        if (schedule.isEmpty()) return
        startScheduleLoop(scope, activity)
    }

    /** Inicia o loop que checa o horário a cada minuto e aplica o brilho correto. */
    fun startScheduleLoop(scope: CoroutineScope, activity: Activity) {
        scheduleJob?.cancel()
        scheduleJob = scope.launch {
            while (true) {
                // The delay comes before the check, so each pass runs one minute after the
                // previous one.
                delay(60_000) // verifica a cada minuto
                // The loop ends by itself once the schedule has been emptied elsewhere.
                if (schedule.isEmpty()) break
                applyCurrentBrightness(activity)
            }
        }
    }

    /** Cancela o loop de verificação do schedule. */
    fun stopScheduleLoop() {
        scheduleJob?.cancel()
        scheduleJob = null
    }

    /** Gera o JSON do schedule atual. */
    fun toJson(): JSONArray {
        // Built from the parsed entries, so dropped items are absent and times come out
        // zero-padded, for example "7:5" becomes "07:05".
        val arr = JSONArray()
        for (e in schedule) {
            val obj = JSONObject()
            obj.put("start_time", "%02d:%02d".format(e.hour, e.minute))
            obj.put("brightness_percent", e.brightnessPercent)
            arr.put(obj)
        }
        return arr
    }
}
