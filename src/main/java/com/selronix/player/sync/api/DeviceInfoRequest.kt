package com.selronix.player.sync.api

/** Corpo do device_info.php (endpoint sem chamador). */
class DeviceInfoRequest
