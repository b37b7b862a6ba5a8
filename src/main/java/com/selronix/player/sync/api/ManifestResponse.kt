package com.selronix.player.sync.api

import com.selronix.player.camada.OverlayInfo
import p4.c_2

/**
 * Only manifestVersion and hasChanges are non-nullable; callers must handle null medias, sync,
 * flags, overlay and timing fields.
 */
data class ManifestResponse(
    @c_2("manifest_version") val manifestVersion: String,
    @c_2("has_changes") val hasChanges: Boolean,
    @c_2("medias") val medias: List<MediaItem>?,
    @c_2("next_change_at") val nextChangeAt: String?,
    @c_2("next_change_unix") val nextChangeUnix: Long?,
    @c_2("server_time_ms") val serverTimeMs: Long? = null,
    @c_2("sync") val sync: SyncConfig? = null,
    @c_2("media_count") val mediaCount: Int? = null,
    @c_2("flags") val flags: AppFlags? = null,
    @c_2("overlay") val overlay: OverlayInfo? = null
)
