package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Every flag defaults to null, so an absent key means "not set".
 */
data class AppFlags(
    @SerializedName("tls_mode")
    val tlsMode: String? = null,

    @SerializedName("telemetry_interval_s")
    val telemetryIntervalS: Int? = null,   // intervalo de telemetria em segundos

    @SerializedName("surface_mode")
    val surfaceMode: String? = null,

    @SerializedName("timezone")
    val timezone: String? = null
)
