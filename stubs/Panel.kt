// Stands in for the signage management panel (outside code, not rebuilt here): its REST API under
// https://api.streaming.example/app/apiv2/, its WebSocket wss://ws.signage.example/ws, the screenshot
// upload https://connect.signage.example/apiv2/screenshot.php, and the media and APK files it hosts.
// Answers are computed from what it holds and what it is sent. Billing stands in as "unpaid":
// payment_status is false unless test code sets Panel.paid = true.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The stand-in panel: HTTPS on 127.0.0.1:443 for api.streaming.example, ws.signage.example and
 * connect.signage.example (stubs/hosts maps them here; its CA is the JVM's trust store).
 *
 * `Panel.start()` starts it once per JVM (later calls reuse it) and puts it back in its default state:
 * no stations, no media, unpaid, station enabled, no overlay/flags/APK, nothing received.
 * Call it in each test before the app code makes its first request. See CONTRACT.md "H8 stand-in".
 */
object Panel {

    private const val BASE = "https://api.streaming.example"

    /** One request the panel received. [endpoint] is e.g. "telemetry.php", "screenshot.php",
     *  "media/a.png", "files/player-71.apk" or "ws". */
    class Req(
        val method: String,
        val endpoint: String,
        val path: String,
        val headers: Headers,
        val body: ByteArray,
    ) {
        val text: String get() = String(body, Charsets.UTF_8)
        fun json(): JsonObject = JsonParser.parseString(text).asJsonObject
        fun query(name: String): String? = ("https://x$path").toHttpUrl().queryParameter(name)
        fun header(name: String): String? = headers[name]
    }

    /** A screenshot upload: its form fields (station_id, command_id, width, height) and the image bytes. */
    class Screenshot(val fields: Map<String, String>, val image: ByteArray)

    private class Station(
        val code: String, val stationId: String, val token: String,
        val city: String, val state: String, val name: String, var formato: String,
    )

    private class Media(
        val id: String, val url: String, val type: String, val duration: Int,
        val size: Long?, val checksum: String, val updatedAt: String,
        val layoutJson: String?, val layoutVersion: Int?,
    )

    private class Sock(val ws: WebSocket, val canal: String)

    private class Apk(val versionCode: Int, val versionName: String, val fileName: String, val size: Long, val sha256: String)

    private var server: MockWebServer? = null
    private var closer: java.io.Closeable? = null

    private val stations = mutableListOf<Station>()
    private val media = LinkedHashMap<String, Media>()
    private val files = HashMap<String, ByteArray>()   // "media/a.png" -> bytes
    private var overlay: JsonObject? = null
    private val forced = HashMap<String, Int>()
    private val held = HashSet<String>()
    private var apk: Apk? = null
    private val received = mutableListOf<Req>()
    private val screenshots = mutableListOf<Screenshot>()
    private val sockets = mutableListOf<Sock>()
    private val wsFrames = mutableListOf<String>()
    private val commandResponses = HashMap<String, JsonObject>()
    private var commandSeq = 0
    private var generation = 0

    /** payment_status of telemetry.php/access.php: false (unpaid) by default; only tests set it.
     *  null leaves the key out of the answers. */
    @Volatile var paid: Boolean? = false

    /** The `flags` object of manifest.php and telemetry.php as JSON text, e.g.
     *  `{"telemetry_interval_s":5}`; null = not sent. */
    @Volatile var flagsJson: String? = null

    // ---------------------------------------------------------------- lifecycle

    /** Starts the panel if needed (and the JVM trust setup), then resets it. */
    fun start() {
        synchronized(this) {
            // A Panel of another sandbox (class loader) may have taken the port over since.
            val owner = synchronized(System.getProperties()) { System.getProperties()["stubs.panel.closer"] }
            if (server == null || owner !== closer) {
                PanelTls.installTrust()
                server = bind()
            }
        }
        // Back to the default state (see the class comment); open WebSockets are closed.
        synchronized(this) {
            stations.clear(); media.clear(); files.clear(); overlay = null; forced.clear(); held.clear(); apk = null
            received.clear(); screenshots.clear(); wsFrames.clear(); commandResponses.clear()
            sockets.forEach { it.ws.close(1000, "reset") }
            sockets.clear()
            generation++
        }
        paid = false
        flagsJson = null
    }

    private fun bind(): MockWebServer {
        // A Robolectric sandbox is a class loader of its own, with its own Panel object. The port is
        // one per machine: the newest Panel takes it over from a Panel of another sandbox.
        val props = System.getProperties()
        synchronized(props) { (props["stubs.panel.closer"] as? java.io.Closeable)?.close() }
        val s = MockWebServer()
        s.useHttps(PanelTls.serverCertificates.sslSocketFactory(), false)
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        var lastError: Exception? = null
        repeat(50) {
            try {
                s.start(InetAddress.getByAddress("localhost", byteArrayOf(127, 0, 0, 1)), 443)
                closer = java.io.Closeable { s.shutdown() }
                synchronized(props) { props["stubs.panel.closer"] = closer }
                return s
            } catch (e: java.net.BindException) {
                lastError = e
                Thread.sleep(100)
            }
        }
        throw IllegalStateException("stand-in panel: port 443 busy", lastError)
    }

    // ---------------------------------------------------------------- what the panel holds

    /**
     * Registers a station that the activation [code] activates. Returns its token (what login.php
     * answers; manifest/telemetry/access/screenshot and the WebSocket accept only registered tokens).
     * Tokens differ after each [start], so an app left over from an earlier test is refused.
     */
    fun addStation(
        code: String, stationId: String = "1001", city: String = "Curitiba", state: String = "PR", formato: String = "H",
    ): String {
        return synchronized(this) {
            val token = "tok-$stationId-" +
                hex(MessageDigest.getInstance("SHA-1").digest("$code/$generation".toByteArray())).take(12)
            stations += Station(code, stationId, token, city, state, "Tela $stationId", formato)
            token
        }
    }

    /** Changes the screen format (validate.php's `formato`) of station [stationId]. */
    fun setFormato(stationId: String, formato: String) {
        synchronized(this) { stations.filter { it.stationId == stationId }.forEach { it.formato = formato } }
    }

    /** Serves [bytes] at https://api.streaming.example/media/[fileName] (not listed in the manifest,
     *  e.g. a layout area's content). Returns the URL. */
    fun serveFile(fileName: String, bytes: ByteArray): String {
        synchronized(this) { files["media/$fileName"] = bytes }
        return "$BASE/media/$fileName"
    }

    /**
     * Adds (or replaces) a media of the manifest, served at /media/[fileName]. Its type comes from
     * the extension (image, video, web). Returns its URL. Changing media changes manifest_version.
     */
    fun addMedia(id: String, fileName: String, bytes: ByteArray, duration: Int = 10): String {
        val url = serveFile(fileName, bytes)
        val t = when (fileName.substringAfterLast('.').lowercase()) {
            "mp4", "webm", "mkv", "mov" -> "video"
            "html", "htm" -> "web"
            else -> "image"
        }
        val m = Media(id, url, t, duration, bytes.size.toLong(),
            "md5:" + hex(MessageDigest.getInstance("MD5").digest(bytes)), now(), null, null)
        synchronized(this) { media[id] = m }
        return url
    }

    /** A PNG image of [width]x[height] in one [rgb] colour, added as media [id] ("$id.png"). */
    fun addImage(id: String, rgb: Int = 0x3366CC, width: Int = 64, height: Int = 36): String =
        addMedia(id, "$id.png", png(width, height, rgb))

    /**
     * Adds (or replaces) a layout entry (module_id 101) with [layoutJson] as its layout_json.
     * layout_version goes up each time the JSON changes.
     */
    fun addLayout(id: String, layoutJson: String) {
        synchronized(this) {
            val old = media[id]
            val version = when {
                old?.layoutJson == null -> 1
                old.layoutJson == layoutJson -> old.layoutVersion!!
                else -> old.layoutVersion!! + 1
            }
            media[id] = Media(id, "", "layout", 30, null,
                "md5:" + hex(MessageDigest.getInstance("MD5").digest(layoutJson.toByteArray())),
                if (version == old?.layoutVersion) old.updatedAt else now(), layoutJson, version)
        }
    }

    /** Takes a media or layout out of the manifest (its file stays served). */
    fun removeMedia(id: String) { synchronized(this) { media.remove(id) } }

    /** Sets the manifest's `overlay`: a layout ([layoutJson]) shown above every screen. */
    fun setOverlay(id: String, layoutJson: String) {
        val entry = Media(id, "", "layout", 0, null,
            "md5:" + hex(MessageDigest.getInstance("MD5").digest(layoutJson.toByteArray())), now(), layoutJson, 1)
        val o = obj("media" to mediaJson(entry, 0), "audio_mode" to "baixar", "volume" to 100,
            "version" to entry.checksum.removePrefix("md5:").take(12))
        synchronized(this) { overlay = o }
    }

    /** Makes [endpoint] (e.g. "telemetry.php") answer HTTP [code] with no usable body; null undoes it. */
    fun forceStatus(endpoint: String, code: Int?) {
        synchronized(this) { if (code == null) forced.remove(endpoint) else forced[endpoint] = code }
    }

    /** Requests for the served file [fileName] wait, unanswered, until [releaseFile] (or [start]):
     *  a download that stays running. */
    fun holdFile(fileName: String) { synchronized(this) { held += fileName } }

    fun releaseFile(fileName: String) { synchronized(this) { held -= fileName } }

    /** update_apk.php answers this version, with the URL, size and SHA-256 of [bytes], served at
     *  /files/player-[versionCode].apk. By default it answers no version (version_code 0). */
    fun serveApk(versionCode: Int, bytes: ByteArray = fakeApk(versionCode)) {
        val fileName = "player-$versionCode.apk"
        synchronized(this) {
            files["files/$fileName"] = bytes
            apk = Apk(versionCode, "2.7.$versionCode", fileName, bytes.size.toLong(),
                hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
        }
    }

    // ---------------------------------------------------------------- what the panel was sent

    /** Requests received for [endpoint] (all when null), oldest first. */
    fun received(endpoint: String? = null): List<Req> =
        synchronized(this) { received.filter { endpoint == null || it.endpoint == endpoint } }

    /** Waits up to [timeoutMs] for the [n]th request to [endpoint]; null on timeout. */
    fun awaitRequest(endpoint: String, timeoutMs: Long = 10_000, n: Int = 1): Req? =
        await(timeoutMs) { received(endpoint).getOrNull(n - 1) }

    fun screenshots(): List<Screenshot> = synchronized(this) { screenshots.toList() }

    // ---------------------------------------------------------------- WebSocket

    /** Waits until the app's primary socket (not its `canal=reserva` one) is open. */
    fun awaitWs(timeoutMs: Long = 10_000): Boolean =
        await(timeoutMs) { synchronized(this) { sockets.firstOrNull { it.canal == "principal" } } } != null

    /** Sends [message] (a JSON text frame) to the open sockets. */
    fun push(message: String) {
        val targets = synchronized(this) { sockets.toList() }
        targets.forEach { it.ws.send(message) }
    }

    /** Pushes `{"type":"command","data":{command_id, action, params}}`. Returns the command_id. */
    fun pushCommand(action: String, commandId: String? = null): String {
        val id = commandId ?: synchronized(this) { "cmd-${++commandSeq}" }
        push(obj("type" to "command", "data" to obj("command_id" to id, "action" to action)).toString())
        return id
    }

    /** Waits for the app's command_response to [commandId] (the whole frame); null on timeout. */
    fun awaitCommandResponse(commandId: String, timeoutMs: Long = 10_000): JsonObject? =
        await(timeoutMs) { synchronized(this) { commandResponses[commandId] } }

    /** Every text frame the app sent over any socket, oldest first. */
    fun wsFrames(): List<String> = synchronized(this) { wsFrames.toList() }

    // ---------------------------------------------------------------- handling

    private fun handle(rr: RecordedRequest): MockResponse {
        val path = rr.path ?: "/"
        val bare = path.substringBefore('?')
        val endpoint = when {
            bare.startsWith("/app/apiv2/") -> bare.removePrefix("/app/apiv2/")
            bare.startsWith("/apiv2/") -> bare.removePrefix("/apiv2/")
            else -> bare.removePrefix("/")
        }
        val req = Req(rr.method ?: "GET", endpoint, path, rr.headers, rr.body.readByteArray())
        val forcedCode = synchronized(this) {
            received += req
            forced[endpoint]
        }
        if (forcedCode != null) return json(forcedCode, obj("message" to "HTTP $forcedCode"))
        return try {
            when (endpoint) {
                "ws" -> webSocket(req)
                "login.php" -> login(req)
                "manifest.php" -> manifest(req)
                "telemetry.php" -> access(req, telemetry = true)
                "access.php" -> access(req, telemetry = false)
                "app_logs.php" -> json(200, obj("success" to true, "saved" to (bodyJson(req)?.getAsJsonArray("logs")?.size() ?: 0)))
                "radio_log.php" -> json(200, obj("success" to true))
                "sync_views.php" -> json(200, obj("status" to "success",
                    "synced_count" to (bodyJson(req)?.getAsJsonArray("views")?.size() ?: 0)))
                "download_status.php" -> json(200, obj("success" to true))
                "validate.php" -> validate(req)
                "update_apk.php" -> updateApk()
                "screenshot.php" -> screenshot(req, rr)
                else -> file(req)
            }
        } catch (e: Exception) {
            json(400, obj("message" to "Requisição inválida: ${e.message}"))
        }
    }

    private fun bodyJson(req: Req): JsonObject? =
        try { JsonParser.parseString(req.text).takeIf { it.isJsonObject }?.asJsonObject } catch (e: Exception) { null }

    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun stationByToken(token: String?): Station? =
        synchronized(this) { stations.firstOrNull { token != null && it.token == token } }

    private fun invalidToken() = json(401, obj("message" to "Token inválido"))

    private fun login(req: Req): MockResponse {
        val code = bodyJson(req)?.str("code")?.trim()
        val st = synchronized(this) { stations.firstOrNull { it.code == code } }
            ?: return json(200, obj("message" to "Código de ativação inválido"))
        return json(200, obj("token" to st.token, "station_id" to st.stationId, "message" to "Tela ativada",
            "city" to st.city, "state" to st.state,
            "data" to obj("id" to st.stationId, "nome" to st.name, "formato" to st.formato)))
    }

    private fun manifest(req: Req): MockResponse {
        val body = bodyJson(req)
        stationByToken(body?.str("token")) ?: return invalidToken()
        val answer = synchronized(this) {
            val medias = JsonArray()
            media.values.forEachIndexed { i, m -> medias.add(mediaJson(m, i)) }
            val version = hex(MessageDigest.getInstance("SHA-1")
                .digest((medias.toString() + overlay.toString()).toByteArray())).take(12)
            obj("manifest_version" to version, "has_changes" to (body?.str("last_manifest") != version),
                "medias" to medias, "media_count" to medias.size(), "server_time_ms" to System.currentTimeMillis(),
                "flags" to flags(), "overlay" to overlay)
        }
        return json(200, answer)
    }

    private fun mediaJson(m: Media, position: Int) = obj(
        "id" to m.id, "url" to m.url, "module_id" to (if (m.layoutJson != null) 101 else null),
        "file_size" to m.size, "checksum" to m.checksum, "updated_at" to m.updatedAt,
        "layout_version" to m.layoutVersion, "layout_json" to m.layoutJson, "position" to position,
        "duration" to m.duration, "type" to m.type, "playlist_id" to "1",
    )

    private fun flags(): JsonElement? = flagsJson?.let { JsonParser.parseString(it) }

    private fun access(req: Req, telemetry: Boolean): MockResponse {
        val st = stationByToken(bodyJson(req)?.str("token")) ?: return invalidToken()
        val isPaid = paid
        val message = if (isPaid == false) "Pagamento pendente" else null
        return json(200, obj("message" to message, "station_enabled" to true, "payment_status" to isPaid,
            "server_time_ms" to System.currentTimeMillis(), "data" to obj("city" to st.city, "state" to st.state),
            "flags" to (if (telemetry) flags() else null), "station_id" to (if (telemetry) null else st.stationId)))
    }

    // validate.php: the station's configuration (name and screen format).
    private fun validate(req: Req): MockResponse {
        val st = stationByToken(bodyJson(req)?.str("token")) ?: return invalidToken()
        return json(200, obj("status" to "success", "data" to obj("id" to st.stationId, "nome" to st.name, "formato" to st.formato)))
    }

    private fun updateApk(): MockResponse {
        val a = synchronized(this) { apk } ?: return json(200, obj("version_code" to 0))
        return json(200, obj("version_code" to a.versionCode, "version_name" to a.versionName,
            "download_url" to "$BASE/files/${a.fileName}", "sha256" to a.sha256, "size_bytes" to a.size,
            "min_supported_code" to 1, "release_notes" to "Versão ${a.versionName}"))
    }

    private fun screenshot(req: Req, rr: RecordedRequest): MockResponse {
        val token = req.header("Authorization")?.removePrefix("Bearer ")?.trim()
        stationByToken(token) ?: return invalidToken()
        val boundary = rr.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return json(400, obj("message" to "multipart esperado"))
        val fields = HashMap<String, String>()
        var image = ByteArray(0)
        MultipartReader(Buffer().write(req.body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                if (name == "image") image = part.body.readByteArray() else fields[name] = part.body.readUtf8()
            }
        }
        synchronized(this) { screenshots += Screenshot(fields, image) }
        return json(200, obj("success" to true))
    }

    // Media and APK files; a Range "bytes=N-" gets 206 (downloads resume with it).
    private fun file(req: Req): MockResponse {
        val fileName = req.endpoint.substringAfter('/')
        await(120_000) { synchronized(this) { if (fileName in held) null else true } }
        val bytes = synchronized(this) { files[req.endpoint] } ?: return json(404, obj("message" to "Não encontrado"))
        val type = when (req.endpoint.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "html", "htm" -> "text/html; charset=utf-8"
            "mp4" -> "video/mp4"; "apk" -> "application/vnd.android.package-archive"; else -> "application/octet-stream"
        }
        val from = req.header("Range")?.removePrefix("bytes=")?.substringBefore('-')?.trim()?.toLongOrNull()
        if (from != null && from >= bytes.size) {
            return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        }
        val part = if (from != null) bytes.copyOfRange(from.toInt(), bytes.size) else bytes
        val resp = MockResponse().setResponseCode(if (from != null) 206 else 200)
            .setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
        if (from != null) resp.setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        return resp.setBody(Buffer().write(part))
    }

    private fun webSocket(req: Req): MockResponse {
        val stationId = req.query("station_id")
        val canal = req.query("canal") ?: "principal"
        val token = req.query("token")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // An unknown token is closed with 4401 (the app then waits before trying again).
                if (token != null && stationByToken(token) == null) {
                    webSocket.close(4401, "token inválido")
                    return
                }
                synchronized(Panel) { sockets += Sock(webSocket, canal) }
                webSocket.send(obj("type" to "hello", "station_id" to stationId).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { null }
                synchronized(Panel) {
                    wsFrames += text
                    if (frame?.str("type") == "command_response") frame.str("command_id")?.let { commandResponses[it] = frame }
                }
                if (frame?.str("type") == "ping") {
                    webSocket.send(obj("type" to "pong", "ping_id" to frame.get("ping_id"),
                        "timestamp" to System.currentTimeMillis()).toString())
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                gone(webSocket)
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        })
    }

    private fun gone(ws: WebSocket) { synchronized(this) { sockets.removeAll { it.ws === ws } } }

    // ---------------------------------------------------------------- helpers

    private fun json(code: Int, body: JsonObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    /** A JSON object; null values are left out (as the app's Gson does). */
    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in pairs) when (v) {
            null -> {}
            is JsonElement -> add(k, v)
            is String -> addProperty(k, v)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            else -> add(k, JsonPrimitive(v.toString()))
        }
    }

    private fun <T> await(timeoutMs: Long, probe: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            probe()?.let { return it }
            if (System.currentTimeMillis() >= end) return null
            Thread.sleep(20)
        }
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** A PNG of one colour (built by hand: no image library needed). */
    fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(height) {
            raw.write(0)
            repeat(width) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        fun chunk(type: String, data: ByteArray) {
            val crc = java.util.zip.CRC32()
            crc.update(type.toByteArray()); crc.update(data)
            out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(type.toByteArray()); out.write(data)
            out.write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height)
            .put(8).put(2).put(0).put(0).put(0).array())
        val deflated = ByteArrayOutputStream()
        java.util.zip.DeflaterOutputStream(deflated).use { it.write(raw.toByteArray()) }
        chunk("IDAT", deflated.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** Bytes standing in for an APK (a zip with one entry naming the version). */
    private fun fakeApk(versionCode: Int): ByteArray {
        val out = ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(out).use {
            it.putNextEntry(java.util.zip.ZipEntry("version.txt"))
            it.write("versionCode=$versionCode".toByteArray())
            it.closeEntry()
        }
        return out.toByteArray()
    }
}
