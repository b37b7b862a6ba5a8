package com.selronix.player.sync.api

import p4.c_2

/**
 * Every flag defaults to null, so an absent key means "not set".
 */
data class AppFlags(
    @c_2("tls_mode")
    val tlsMode: String? = null,

    @c_2("telemetry_interval_s")
    val telemetryIntervalS: Int? = null,   // intervalo de telemetria em segundos

    @c_2("surface_mode")
    val surfaceMode: String? = null,

    @c_2("timezone")
    val timezone: String? = null
)
