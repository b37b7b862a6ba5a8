package com.selronix.player.sync.api

import p4.c_2

data class ValidateRequest(
    @c_2("token") val token: String,
)
