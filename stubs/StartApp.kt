// The start command (not a test, and not part of the app): runs the player the way Android starts
// it, inside its host Robolectric, against the stand-in panel (Panel.kt, which stands in for the
// signage management panel). It brings the panel up with two images, a web page and a layout,
// launches SplashActivity, types the activation code into LoginActivity, and lets the player run for
// a bounded time while the app's log (Robolectric's ShadowLog) goes to stdout.
//
//   mvn test -Dtest=StartApp                      (runs 90 s; -Dstart.seconds=N to change)
//
// Its name matches none of surefire's test name patterns, so a plain `mvn test` skips it.
package stubs

import android.app.Activity
import android.app.Service
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.selronix.player.R
import com.selronix.player.app.LoginActivity
import com.selronix.player.app.PlayerActivity
import com.selronix.player.app.SplashActivity
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import testsupport.Device
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class StartApp {

    companion object {
        const val CODE = "246810"
        private const val STEP_MS = 50L

        @BeforeClass
        @JvmStatic
        fun logToStdout() {
            // Read when Robolectric sets up the application, so the Application's own log shows too.
            System.setProperty("robolectric.logging", "stdout")
        }

        private val PAGE = """
            <!doctype html><html><head><meta charset="utf-8"><title>Boas-vindas</title></head>
            <body style="background:#263238;color:#fff;font-family:sans-serif">
            <h1>Bem-vindo!</h1><p>Página servida pelo painel stand-in.</p></body></html>
        """.trimIndent()
    }

    private fun say(message: String) = println("\n==== $message\n")

    @Test
    fun run() {
        if (ShadowLog.stream == null) ShadowLog.stream = System.out
        val seconds = System.getProperty("start.seconds")?.toLongOrNull() ?: 90L

        // A device has free storage (this machine's disk figures) and a working network (cable).
        val disk = File("/")
        fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        Device.disk(disk, blocks(disk.totalSpace), blocks(disk.usableSpace))
        Device.network(NetworkCapabilities.TRANSPORT_ETHERNET)
        val app = RuntimeEnvironment.getApplication()

        Panel.start()
        Panel.addStation(CODE, stationId = "1001", city = "Curitiba", state = "PR")
        // The stand-in bills as unpaid (payment_status false), so the player's first heartbeat blocks it:
        // the payment check stays in force here, and the run shows the block with the panel's message.
        Panel.flagsJson = """{"telemetry_interval_s":15}"""
        Panel.addImage("201", 0x1E88E5, 1280, 720)
        Panel.addImage("202", 0xF4511E, 1280, 720)
        Panel.addMedia("203", "boas-vindas.html", PAGE.toByteArray(), duration = 8)
        Panel.addLayout("204", layoutJson(
            Panel.serveFile("vitrine-a.png", Panel.png(1280, 1080, 0x43A047)),
            Panel.serveFile("vitrine-b.png", Panel.png(1280, 1080, 0x8E24AA)),
            Panel.serveFile("vitrine-lateral.html", PAGE.toByteArray()),
        ))
        say("Painel stand-in em https://api.streaming.example (127.0.0.1:443): estação 1001, código $CODE, " +
            "mídias 201 (imagem), 202 (imagem), 203 (página web), 204 (layout)")

        val live = mutableListOf<ActivityController<out Activity>>()
        say("Abrindo SplashActivity")
        live += Robolectric.buildActivity(SplashActivity::class.java).setup()
        var codeTyped = false
        var permissionSkipped = false
        var onScreen: String? = null
        val startedAt = System.currentTimeMillis()
        val end = startedAt + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            val front = live.lastOrNull { !it.get().isFinishing }?.get() ?: live.lastOrNull()?.get()

            // What the app asked Android to open: its own activities and services are started; a
            // system screen opened for a result is answered "cancelled", as a user backing out.
            if (front != null) {
                val started = shadowOf(front).nextStartedActivityForResult
                if (started != null) {
                    val name = started.intent.component?.className
                    if (name != null && name.startsWith("com.selronix.player")) {
                        say("Abrindo ${name.substringAfterLast('.')}")
                        @Suppress("UNCHECKED_CAST")
                        val cls = Class.forName(name) as Class<out Activity>
                        live += Robolectric.buildActivity(cls, started.intent).setup()
                    } else if (started.requestCode >= 0) {
                        say("Tela do sistema ${started.intent.action} pedida: voltando sem escolher")
                        try {
                            shadowOf(front).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
                        } catch (e: Exception) {
                            println("(sem retorno: ${e.message})")
                        }
                    }
                }
                val service = shadowOf(app).nextStartedService
                val serviceName = service?.component?.className
                if (serviceName != null && serviceName.startsWith("com.selronix.player")) {
                    say("Iniciando o serviço ${serviceName.substringAfterLast('.')}")
                    try {
                        @Suppress("UNCHECKED_CAST")
                        Robolectric.buildService(Class.forName(serviceName) as Class<out Service>, service)
                            .create().startCommand(0, 1)
                    } catch (e: Exception) {
                        println("(serviço não iniciou: $e)")
                    }
                }
            }

            // What the player shows (its scheduler's current media), each time it changes.
            if (front is PlayerActivity) {
                val id = try { PlayerActivity.getScheduler(front).currentMediaId } catch (e: Exception) { null }
                if (id != onScreen) {
                    onScreen = id
                    if (id != null) say("Em tela: mídia $id")
                }
            }

            // Finished activities go through their destruction.
            live.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.close() }

            // The user at the activation screen: types the code, then skips the overlay permission.
            if (front is LoginActivity) {
                if (!codeTyped) {
                    codeTyped = true
                    say("Digitando o código de ativação $CODE e tocando em ATIVAR")
                    front.findViewById<EditText>(R.id.codeField)?.setText(CODE)
                    front.findViewById<View>(R.id.loginButton)?.performClick()
                } else if (!permissionSkipped && front.findViewById<View>(R.id.permissionView)?.visibility == View.VISIBLE) {
                    permissionSkipped = true
                    say("Permissão de sobreposição pedida: tocando em continuar sem ela")
                    front.findViewById<View>(R.id.btnContinueWithout)?.performClick()
                }
            }
            Thread.sleep(STEP_MS)
        }

        say("Fim dos $seconds s: fechando o app")
        live.filter { !it.get().isDestroyed }.reversed().forEach {
            try { it.close() } catch (e: Exception) { println("(${e.message})") }
        }
        shadowOf(Looper.getMainLooper()).idle()

        say("O que o painel stand-in recebeu")
        Panel.received().groupingBy { it.endpoint }.eachCount().forEach { (endpoint, n) -> println("  $endpoint: $n") }
        say("Arquivos no armazenamento do app")
        listOfNotNull(app.filesDir, app.getExternalFilesDir(null)).forEach { dir ->
            dir.walkTopDown().filter { it.isFile }.forEach { println("  ${it.path} (${it.length()} bytes)") }
        }
    }

    private fun layoutJson(imageA: String, imageB: String, page: String) = """
        {"layout_id":"204","name":"Vitrine","version":"1","priority":1,"active":true,
         "screen_config":{"resolution":"1920x1080","orientation":"landscape","formato":"H"},
         "sync_rules":{"master_area":"a1","sync_start":false,"loop_layout":true,"total_duration":20},
         "areas":[
          {"area_id":"a1","name":"Principal","position":{"x":0,"y":0,"width":1280,"height":1080},"z_index":1,
           "contents":[{"type":"IMAGE","media_id":"301","url":"$imageA","duration":10},
                       {"type":"IMAGE","media_id":"302","url":"$imageB","duration":10}]},
          {"area_id":"a2","name":"Lateral","position":{"x":1280,"y":0,"width":640,"height":1080},"z_index":2,
           "content":{"type":"WEB","media_id":"303","url":"$page","duration":20}}]}
    """.trimIndent()
}
