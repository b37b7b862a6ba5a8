/*
 * Gson model of the manifest reply, mapping snake_case keys onto the version, change flag, media
 * list, next-change time and optional sync, flags and overlay settings.
 */
package com.selronix.player.sync.api

import com.selronix.player.camada.OverlayInfo
import com.google.gson.annotations.SerializedName

/**
 * The default values apply only when this class is built in Kotlin; Gson, finding no no-argument
 * constructor, fills the fields without running them.
 */
data class ManifestResponse(
    @SerializedName("manifest_version") val manifestVersion: String,
    @SerializedName("has_changes") val hasChanges: Boolean,
    @SerializedName("medias") val medias: List<MediaItem>?,
    @SerializedName("next_change_at") val nextChangeAt: String?,
    @SerializedName("next_change_unix") val nextChangeUnix: Long?,
    @SerializedName("server_time_ms") val serverTimeMs: Long? = null,
    @SerializedName("sync") val sync: SyncConfig? = null,
    @SerializedName("media_count") val mediaCount: Int? = null,
    @SerializedName("flags") val flags: AppFlags? = null,
    @SerializedName("overlay") val overlay: OverlayInfo? = null
)
