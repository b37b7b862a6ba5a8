package com.selronix.player.sync.api

import p4.c_2

/**
 * The nullable fields default to null, and Gson leaves null fields out of the JSON by default.
 */
data class AccessRequest(
    @c_2("token")
    val token: String,
    
    @c_2("datetime")
    val localTime: String,
    
    @c_2("last")
    val timeMachineClockInput: String,
    
    @c_2("next")
    val gmtTimeClockInput: String,

    @c_2("device_info")
    val deviceInfo: Map<String, Any>? = null,

    @c_2("configCheck")
    val responseMessageEnabled: String? = null
)
