package com.selronix.player.util

/**
 * Compile-time values shared by the player utilities.
 */
object Constants {
    // Base URL fixa da API
    const val BASE_URL = "https://connect.media.example/app/apiv2/"
    
    // Debug do scheduler desabilitado
    const val DEBUG_SCHEDULER = false
}
