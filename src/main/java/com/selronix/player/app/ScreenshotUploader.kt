/*
 * Uploads a screenshot to the server as a JPEG in a multipart POST, tagged with the station id and
 * command id. The bitmap is first scaled down to maxWidth if it is wider, keeping its aspect
 * ratio, and then compressed at the given quality. The upload needs a stored token; without one,
 * nothing is sent. Any exception is logged locally and remotely. The source bitmap is recycled in
 * every case, so callers must not use it afterwards.
 */
package com.selronix.player.app

import android.graphics.Bitmap
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.util.SslHelper
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

// ── ScreenshotUploader ──────────────────────────────────────────────────────

internal class ScreenshotUploader(
    private val source: Bitmap,
    private val maxWidth: Int,
    private val quality: Int,
    private val activity: PlayerActivity,
    private val commandId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // This only downscales. A 1920x1080 source with maxWidth 960 gives a ratio of 0.5 and
            // a 960x540 copy; narrower sources are used as they are.
            val bitmap = if (source.width > maxWidth) {
                val ratio = maxWidth.toFloat() / source.width
                val newHeight = (source.height * ratio).toInt()
                Bitmap.createScaledBitmap(source, maxWidth, newHeight, true)
            } else source

            val out = java.io.ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val bytes = out.toByteArray()

            // The token is read after compression, so a missing token still costs the JPEG encode
            // but stops before any network call.
            val token = activity.prefs.getToken()
            if (token == null) {
                android.util.Log.w("PlayerActivity", "captura: token ausente, abortando upload")
                return
            }
            val stationId = activity.prefs.getStationId() ?: ""

            val client = SslHelper.createApiClientBuilder()
                .connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            val body = okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("station_id", stationId)
                .addFormDataPart("command_id", commandId)
                .addFormDataPart("width", bitmap.width.toString())
                .addFormDataPart("height", bitmap.height.toString())
                .addFormDataPart(
                    "image", "screenshot.jpg",
                    bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
                )
                .build()

            val request = okhttp3.Request.Builder()
                .url("https://connect.signage.example/apiv2/screenshot.php")
                .addHeader("Authorization", "Bearer $token")
                .post(body)
                .build()

            // execute() blocks the calling thread, and use closes the response. Non-success codes
            // are reported as warnings rather than thrown.
            client.newCall(request).execute().use { resp ->
                android.util.Log.d("PlayerActivity", "screenshot upload HTTP ${resp.code} (${bytes.size} bytes)")
                if (resp.isSuccessful) {
                    RemoteLogger.log("info", "screenshot", "Captura enviada OK (${bytes.size / 1024}KB, ${bitmap.width}x${bitmap.height})")
                } else {
                    RemoteLogger.log("warning", "screenshot", "Upload de captura falhou: HTTP ${resp.code}")
                }
            }

            // The scaled copy is recycled only when it is a separate bitmap, because source itself
            // is recycled in finally.
            if (bitmap !== source) bitmap.recycle()
        } catch (e: Exception) {
            android.util.Log.e("PlayerActivity", "Upload screenshot falhou: ${e.message}", e)
            RemoteLogger.log("warning", "screenshot", "Upload de captura falhou: ${e.message}")
        } finally {
            try { source.recycle() } catch (_: Exception) {}
        }
    }
}
