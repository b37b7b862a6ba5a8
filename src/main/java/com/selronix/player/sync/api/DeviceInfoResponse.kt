package com.selronix.player.sync.api

/** Resposta do device_info.php (endpoint sem chamador). */
class DeviceInfoResponse
