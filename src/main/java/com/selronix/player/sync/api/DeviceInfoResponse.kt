package com.selronix.player.sync.api

import p4.c_2

data class DeviceInfoResponse(
    @c_2("success") val success: Boolean?,
    @c_2("message") val message: String?,
)
