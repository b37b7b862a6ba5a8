/*
 * Gson request body that sends a token together with a list of ViewData entries.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SyncViewsRequest(
    @SerializedName("token") val token: String,
    @SerializedName("views") val views: List<ViewData>
)
