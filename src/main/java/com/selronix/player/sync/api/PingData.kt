package com.selronix.player.sync.api

import p4.c_2

/** Localização da estação no ping; ambos podem faltar. */
data class PingData(
    @c_2("city")  val city:  String?,
    @c_2("state") val state: String?,
)
