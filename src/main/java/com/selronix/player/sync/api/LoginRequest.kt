package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/** Código de ativação digitado na tela de login, com os dados do aparelho. */
data class LoginRequest(
    @SerializedName("code")        val code:       String,
    @SerializedName("device_info") val deviceInfo: Map<String, Any>? = null,
)
