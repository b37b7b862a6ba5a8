package app.autostart

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import org.json.JSONObject

object AutoStartHelper {

    /**
     * Retorna true se o autostart está garantido:
     * - API < 29
     * - app é a tela inicial padrão
     * - sobreposição concedida
     * - Android TV (leanback)
     * - app é Device Owner
     */
    fun isAutostartGuaranteed(context: Context): Boolean {
        // Short-circuits in this order, so below API 29 none of the other checks run.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                isDefaultHome(context) ||
                canDrawOverlays(context) ||
                isLeanback(context) ||
                DeviceOwnerHelper.isDeviceOwner(context)
    }

    /**
     * Detecta a REVOGAÇÃO da permissão de sobreposição pela diferença entre o
     * estado atual e o estado "concedido" salvo anteriormente. Registra o
     * evento no sistema remoto e retorna true se a revogação foi detectada.
     */
    fun wasOverlayRevoked(context: Context): Boolean {
        return try {
            val sp = context.getSharedPreferences("playtv_autostart", Context.MODE_PRIVATE)
            val wasGranted = sp.getBoolean("overlay_granted_before", false)
            val isGranted = canDrawOverlays(context)

            // Writes only when the state changes, so repeated calls do not rewrite preferences.
            if (isGranted != wasGranted) {
                sp.edit().putBoolean("overlay_granted_before", isGranted).apply()
            }

            // Only a granted-to-denied change counts. The new state is already saved, so one
            // revocation is reported once. On first run the stored default is false, so nothing is
            // reported.
            if (wasGranted && !isGranted) {
                val status = buildStatusJson(context)
                RemoteLogger.log(
                    "warning", "boot",
                    "Sobreposição foi REVOGADA (a ROM zera a permissão ao reiniciar)",
                    status.toString()
                )
                true
            } else false
        } catch (_: Exception) { false }
    }

    /**
     * Verifica se o app tem permissão de sobreposição.
     */
    fun canDrawOverlays(context: Context): Boolean {
        return try {
            Settings.canDrawOverlays(context)
        } catch (_: Exception) { false }
    }

    /**
     * Verifica se o app é o HOME PADRÃO do sistema.
     */
    fun isDefaultHome(context: Context): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolveInfo = context.packageManager.resolveActivity(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )

            // With no default chosen, the resolved activity is the system chooser, whose package
            // is not ours, so this gives false.
            val resolvedPackage = resolveInfo?.activityInfo?.packageName
            resolvedPackage == context.packageName
        } catch (_: Exception) { false }
    }

    /**
     * Verifica se o app roda em ambiente Android TV (leanback).
     */
    fun isLeanback(context: Context): Boolean {
        return try {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        } catch (_: Exception) { false }
    }

    /** Registra o pedido para ser a tela inicial, com o status atual. */
    fun logHomeRequest(context: Context, reason: String, via: String) {
        try {
            val status = buildStatusJson(context)
            RemoteLogger.log("info", "boot",
                "Pedido para ser a tela inicial ($reason via $via)", status.toString())
        } catch (_: Exception) {
        }
    }

    /**
     * Pede para o usuário definir este app como Tela Inicial padrão.
     * Faz apenas UM pedido por motivo diferente (controlado em SharedPreferences).
     *
     * Em Android 10+ tenta o RoleManager; se não for possível, abre as
     * configurações de tela inicial. Não faz nada se o autostart estiver
     * desativado ou se o app já for a tela inicial.
     */
    fun requestHome(activity: Activity, reason: String): Boolean {
        if (!UpdateHelper.isAutoStartEnabled(activity)) return false
        if (isDefaultHome(activity)) return false

        val sp = activity.getSharedPreferences("playtv_autostart", Context.MODE_PRIVATE)
        // The key is per reason, so each distinct reason gets its own single prompt.
        val askedKey = "home_asked_$reason"
        if (sp.getBoolean(askedKey, false)) return false
        // Marked as asked before any launch is tried, so a reason is never retried, even when
        // every attempt below fails.
        sp.edit().putBoolean(askedKey, true).apply()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val rm = activity.getSystemService(RoleManager::class.java)
                // The role request is only shown when the role exists and is not already held.
                // Otherwise the settings screens below are tried.
                if (rm != null
                    && rm.isRoleAvailable(RoleManager.ROLE_HOME)
                    && !rm.isRoleHeld(RoleManager.ROLE_HOME)
                ) {
                    // Both paths use the same request code, so one result handler covers the role
                    // dialog and the settings screens.
                    activity.startActivityForResult(
                        rm.createRequestRoleIntent(RoleManager.ROLE_HOME), 7301)
                    logHomeRequest(activity, reason, "role")
                    return true
                }
            } catch (e: Exception) {
                Log.w("AutoStartHelper", "RoleManager indisponivel: ${e.message}")
            }
        }

        // Tried in order. The first screen that opens ends the loop.
        val actions = listOf(Settings.ACTION_HOME_SETTINGS, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
        for (action in actions) {
            try {
                // Throws if no activity handles the action; the catch moves on to the next action.
                activity.startActivityForResult(Intent(action), 7301)
                logHomeRequest(activity, reason, action)
                return true
            } catch (_: Exception) { /* tenta o proximo fallback */ }
        }
        return false
    }

    /**
     * Tenta abrir um launcher diferente do app atual.
     * Retorna true se conseguiu; retorna false se não havia alternativa.
     *
     * Preferência: launcher embutido no sistema (FLAG_SYSTEM) > qualquer outro.
     */
    fun openOtherLauncher(activity: Activity): Boolean {
        return try {
            val pm = activity.packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

            // Busca todos os apps que respondem ao HOME
            val candidates = pm.queryIntentActivities(intent, 0)
                .filter {
                    // Skips this app, the settings app, and activities that are not exported or
                    // need a permission, since those would fail to launch.
                    val pkg = it.activityInfo.packageName
                    pkg != activity.packageName
                    && pkg != "com.android.settings"   // não conta configurações
                    && it.activityInfo.permission == null
                    && it.activityInfo.exported
                }

            // Prioriza launchers pré-instalados no sistema (ApplicationInfo.FLAG_SYSTEM)
            val launcher = candidates.firstOrNull {
                (it.activityInfo.applicationInfo.flags
                    and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
            } ?: candidates.firstOrNull()

            if (launcher == null) return false

            // Keeps the HOME action and category but targets the chosen component explicitly.
            // NEW_TASK starts it in its own task.
            val launchIntent = Intent(intent).apply {
                component = ComponentName(
                    launcher.activityInfo.packageName,
                    launcher.activityInfo.name
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(launchIntent)
            true
        } catch (e: Exception) {
            Log.w("AutoStartHelper", "openOtherLauncher falhou: ${e.message}")
            false
        }
    }

    /**
     * Retorna um JSON com o status completo do autostart e da home,
     * para envio ao sistema de monitoramento remoto.
     */
    fun buildStatusJson(context: Context): JSONObject {
        return JSONObject().apply {
            put("default_home", isDefaultHome(context))
            put("overlay", canDrawOverlays(context))
            put("leanback", isLeanback(context))
            put("device_owner", try { DeviceOwnerHelper.isDeviceOwner(context) } catch (_: Exception) { false })
            put("auto_start_enabled", UpdateHelper.isAutoStartEnabled(context))
            // Runs the same checks again, so this stays consistent with the individual fields
            // above.
            put("guaranteed", isAutostartGuaranteed(context))
        }
    }
}
