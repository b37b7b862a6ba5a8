package com.selronix.player.sync.api

import android.os.Looper
import java.io.IOException
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CircuitBreakerTest {

    /** What the "server" answers next: an HTTP code, or -1 for a network error. */
    private val answers = ArrayDeque<Int>()
    private var sent = 0

    private val client = OkHttpClient.Builder()
        .addInterceptor(CircuitBreaker())
        .addInterceptor { chain ->
            sent++
            val code = answers.removeFirstOrNull() ?: 200
            if (code < 0) throw IOException("connection reset")
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(code).message("x").body("{}".toResponseBody()).build()
        }
        .build()

    private fun call(): Int = try {
        client.newCall(Request.Builder().url("https://api.streaming.example/app/apiv2/ping.php").build())
            .execute().use { it.code }
    } catch (e: IOException) { -1 }

    private fun calls(vararg codes: Int) { answers += codes.toList(); repeat(codes.size) { call() } }

    private fun coolDown() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))

    @Test
    fun opensAfterFiveFailuresInARowAndProbesOnceAfterTheCoolDown() {
        calls(500, -1, 503, 502, 200)      // a success resets the count
        calls(500, 500, 500, 500, 404)     // a 4xx is no server failure
        calls(500, 500, 500, 500, 500)     // fifth failure in a row: open
        val sentWhenOpened = sent
        assertEquals(503, call())
        assertEquals(sentWhenOpened, sent)

        coolDown()
        answers += 500
        assertEquals(500, call())          // the half-open probe reaches the server and fails
        assertEquals(503, call())          // open again, without a new cool-down
        assertEquals(sentWhenOpened + 1, sent)

        coolDown()
        assertEquals(200, call())          // probe succeeds: closed
        answers += 500
        assertEquals(500, call())
        assertEquals(200, call())
        assertEquals(sentWhenOpened + 4, sent)
    }
}
