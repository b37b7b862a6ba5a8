/*
 * Gson reply model with a required status string; the message and synced_count fields may each be
 * null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SyncViewsResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String?,
    @SerializedName("synced_count") val syncedCount: Int?
)
