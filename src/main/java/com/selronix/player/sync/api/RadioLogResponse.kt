package com.selronix.player.sync.api

import p4.c_2

/**
 * success is nullable, so a missing flag stays distinct from an explicit false.
 */
data class RadioLogResponse(
    @c_2("success") val success: Boolean?,
)
