package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * The nullable fields default to null, and Gson leaves null fields out of the JSON by default.
 */
data class AccessRequest(
    @SerializedName("token")
    val token: String,
    
    @SerializedName("datetime")
    val localTime: String,
    
    @SerializedName("last")
    val timeMachineClockInput: String,
    
    @SerializedName("next")
    val gmtTimeClockInput: String,

    @SerializedName("device_info")
    val deviceInfo: Map<String, Any>? = null,

    @SerializedName("configCheck")
    val responseMessageEnabled: String? = null
)
