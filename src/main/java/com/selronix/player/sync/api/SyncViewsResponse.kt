package com.selronix.player.sync.api

import json.JsonField

/**
 * Only status is non-null; message and syncedCount may be null.
 */
data class SyncViewsResponse(
    @JsonField("status") val status: String,
    @JsonField("message") val message: String?,
    @JsonField("synced_count") val syncedCount: Int?
)
