package com.selronix.player.sync.api

import p4.c_2

/**
 * Unlike the validate types, all three fields are non-null, and mediaDuration is a Long.
 */
data class ViewData(
    @c_2("media_id") val mediaId: String,
    @c_2("view_datetime") val viewDatetime: String,
    @c_2("media_duration") val mediaDuration: Long
)
