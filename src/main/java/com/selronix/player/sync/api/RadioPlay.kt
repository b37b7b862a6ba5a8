package com.selronix.player.sync.api

import p4.c_2

/**
 * kind, playedAt and durationS are required; the other three may be null.
 */
data class RadioPlay(
    @c_2("kind")       val kind: String,
    @c_2("media_id")   val mediaId: String?,
    @c_2("title")      val title: String?,
    @c_2("played_at")  val playedAt: Long,
    @c_2("duration_s") val durationS: Int,
    @c_2("layout_id")  val layoutId: String?,
)
