package com.selronix.player.sync.api

import p4.c_2

/**
 * One entry of the manifest's `medias` (and the `media` of an overlay). Gson fills it without
 * running the constructor, so a missing `id` or `url` arrives as null despite the types.
 * moduleId 101 marks a layout, whose JSON travels in layoutJson.
 */
data class MediaItem(
    @c_2("id") val id: String,
    @c_2("url") val url: String,
    @c_2("module_id") val moduleId: Int? = null,
    @c_2("file_size") val fileSize: Long? = null,
    @c_2("checksum") val checksum: String? = null,
    @c_2("layout_version") val layoutVersion: Int? = null,
    @c_2("content_updated_at") val contentUpdatedAt: String? = null,
    @c_2("is_dynamic_content") val isDynamicContent: Boolean? = null,
    @c_2("updated_at") val updatedAt: String? = null,
    @c_2("playlist_id") val playlistId: String? = null,
    @c_2("layout_json") val layoutJson: String? = null,
    @c_2("position") val position: Int = 0,
    @c_2("duration") val duration: Int? = null,
    @c_2("type") val type: String? = null,
)
