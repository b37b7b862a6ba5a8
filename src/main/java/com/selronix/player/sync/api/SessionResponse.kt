package com.selronix.player.sync.api

import p4.c_2

/**
 * Every field is nullable, including the nested user and hasUpdates.
 */
data class SessionResponse(
    @c_2("status")           val status:          String?,
    @c_2("user")             val user:            SessionUser?,
    @c_2("manifest_version") val manifestVersion: String?,
    @c_2("has_updates")      val hasUpdates:      Boolean?,
)
