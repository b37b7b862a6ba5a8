package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Both fields are nullable, so a reply missing "city" or "state" deserializes to null instead of
 * failing.
 */
data class AccessData(
    @SerializedName("city")
    val city: String?,
    
    @SerializedName("state")
    val state: String?
)
