package com.selronix.player.sync.api

import p4.c_2

data class HealthCheckResponse(
    @c_2("status") val status: String?,
)
