package com.selronix.player.sync.api

import json.JsonField

/**
 * Both fields are non-null, but views may still be an empty list.
 */
data class SyncViewsRequest(
    @JsonField("token") val token: String,
    @JsonField("views") val views: List<ViewData>
)
