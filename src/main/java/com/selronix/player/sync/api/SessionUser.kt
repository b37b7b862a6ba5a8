package com.selronix.player.sync.api

import p4.c_2

/**
 * All three fields are nullable strings, so even id may be absent.
 */
data class SessionUser(
    @c_2("id")      val id:      String?,
    @c_2("nome")    val nome:    String?,
    @c_2("formato") val formato: String?,
)
