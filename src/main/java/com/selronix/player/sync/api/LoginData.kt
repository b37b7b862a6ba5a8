package com.selronix.player.sync.api

import p4.c_2

/** Dados da estação devolvidos no login; todos podem faltar. */
data class LoginData(
    @c_2("id")      val id:      String?,
    @c_2("nome")    val nome:    String?,
    @c_2("formato") val formato: String?,
)
