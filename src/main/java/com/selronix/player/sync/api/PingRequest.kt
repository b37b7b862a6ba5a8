package com.selronix.player.sync.api

import p4.c_2

data class PingRequest(
    @c_2("token") val token: String,
)
