package com.selronix.player.layout.models

import p4.c_2

/**
 * Reglas maestro-esclavo para sincronización
 */
data class SyncRules(
    @c_2("master_area")
    val masterAreaId: String,

    @c_2("sync_start")
    val syncStart: Boolean,

    @c_2("loop_layout")
    val loopLayout: Boolean,

    @c_2("total_duration")
    val totalDuration: Long
)
