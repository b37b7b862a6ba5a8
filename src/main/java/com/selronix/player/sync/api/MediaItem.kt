package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * One entry of the manifest's `medias` (and the `media` of an overlay). Gson fills it without
 * running the constructor, so a missing `id` or `url` arrives as null despite the types.
 * moduleId 101 marks a layout, whose JSON travels in layoutJson.
 */
data class MediaItem(
    @SerializedName("id") val id: String,
    @SerializedName("url") val url: String,
    @SerializedName("module_id") val moduleId: Int? = null,
    @SerializedName("file_size") val fileSize: Long? = null,
    @SerializedName("checksum") val checksum: String? = null,
    @SerializedName("layout_version") val layoutVersion: Int? = null,
    @SerializedName("content_updated_at") val contentUpdatedAt: String? = null,
    @SerializedName("is_dynamic_content") val isDynamicContent: Boolean? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("playlist_id") val playlistId: String? = null,
    @SerializedName("layout_json") val layoutJson: String? = null,
    @SerializedName("position") val position: Int = 0,
    @SerializedName("duration") val duration: Int? = null,
    @SerializedName("type") val type: String? = null,
)
