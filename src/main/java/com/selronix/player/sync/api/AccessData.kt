package com.selronix.player.sync.api

import p4.c_2

/**
 * Both fields are nullable, so a reply missing "city" or "state" deserializes to null instead of
 * failing.
 */
data class AccessData(
    @c_2("city")
    val city: String?,
    
    @c_2("state")
    val state: String?
)
