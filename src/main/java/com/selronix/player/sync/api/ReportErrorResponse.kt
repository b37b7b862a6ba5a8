package com.selronix.player.sync.api

import p4.c_2

/**
 * Both flags are non-nullable, unlike the other response classes' fields.
 */
data class ReportErrorResponse(
    @c_2("error")  val error:  Boolean,
    @c_2("logged") val logged: Boolean,
)
