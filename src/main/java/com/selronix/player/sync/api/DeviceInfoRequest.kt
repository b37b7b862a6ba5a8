package com.selronix.player.sync.api

import p4.c_2

data class DeviceInfoRequest(
    @c_2("token")       val token:      String,
    @c_2("device_info") val deviceInfo: Map<String, Any>,
)
