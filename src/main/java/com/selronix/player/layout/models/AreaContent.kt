/*
 * Holds one content item of a layout area as mapped by Gson, with helpers that classify it by its
 * type string and turn its duration into milliseconds.
 */
package com.selronix.player.layout.models

import com.google.gson.JsonElement

import com.google.gson.annotations.SerializedName

data class AreaContent(
    @SerializedName("type") val type: String,
    @SerializedName("media_id") val mediaId: String?,
    @SerializedName("url") var url: String?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("description") val description: String?,
    @SerializedName("audio") val audio: Boolean?,
    @SerializedName("width") val width: Int?,
    @SerializedName("height") val height: Int?,
    @SerializedName("backgroundColor") val backgroundColor: String?,
    @SerializedName("objects") val objects: List<JsonElement>?
) {
    /**
     * Duration counts seconds and falls back to 10 when missing, so null gives 10000 and 5 gives
     * 5000.
     */
    val durationMs: Long get() = (duration ?: 10) * 1000L
    /**
     * Matching ignores case, so "image" counts as IMAGE; an unknown type gives false from all four
     * checks.
     */
    fun isFabric(): Boolean = type.equals("FABRIC", ignoreCase = true)
    fun isImage(): Boolean = type.equals("IMAGE", ignoreCase = true)
    fun isVideo(): Boolean = type.equals("VIDEO", ignoreCase = true)
    fun isWeb(): Boolean = type.equals("WEB", ignoreCase = true)
}
