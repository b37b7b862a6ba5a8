package com.selronix.player.sync.api

import p4.c_2

/**
 * Both status and data may be null; check data before reading its fields.
 */
data class ValidateResponse(
    @c_2("status") val status: String?,
    @c_2("data") val data: ValidateData?
)
