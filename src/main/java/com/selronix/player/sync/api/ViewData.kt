/*
 * Gson model of one view record with snake_case JSON keys; unlike ValidateData, every field is
 * declared non-null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ViewData(
    @SerializedName("media_id") val mediaId: String,
    @SerializedName("view_datetime") val viewDatetime: String,
    @SerializedName("media_duration") val mediaDuration: Long
)
