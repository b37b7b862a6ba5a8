package com.selronix.player.sync.api

import p4.c_2

/**
 * Non-null primitive fields: if a key is missing, Gson leaves false or 0.
 */
data class AppLogsResponse(
    @c_2("success")
    val success: Boolean,

    @c_2("saved")
    val saved: Int
)
