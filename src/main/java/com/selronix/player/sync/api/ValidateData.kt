package com.selronix.player.sync.api

import p4.c_2

/**
 * Every field is nullable, so callers must handle a missing id, nome or formato.
 */
data class ValidateData(
    @c_2("id") val id: String?,
    @c_2("nome") val nome: String?,
    @c_2("formato") val formato: String?
)
