package com.selronix.player.sync.api

import com.selronix.player.util.SslHelper
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * One instance shared by every request made through this client.
     */
    private val circuitBreaker = CircuitBreaker()

    private val client by lazy {
        val logging = HttpLoggingInterceptor()
        // BASIC logs only request and response lines, not headers or bodies.
        logging.level = HttpLoggingInterceptor.Level.BASIC

        // OkHttp runs interceptors in the order added. If the circuit breaker answers without
        // proceeding, logging never sees that request.
        val builder = SslHelper.createApiClientBuilder()

        // Circuit breaker is added before the logging interceptor.
        builder.addInterceptor(circuitBreaker)
                .addInterceptor(logging)

        builder.build()
    }

    /**
     * Retrofit requires the base URL to end in "/". Endpoint paths resolve relative to it.
     */
    val api: PlayTVApi by lazy {
        Retrofit.Builder()
                .baseUrl("https://api.streaming.example/app/apiv2/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PlayTVApi::class.java)
    }
}
