package com.selronix.player.sync.api

import p4.c_2

/** Código de ativação digitado na tela de login, com os dados do aparelho. */
data class LoginRequest(
    @c_2("code")        val code:       String,
    @c_2("device_info") val deviceInfo: Map<String, Any>? = null,
)
