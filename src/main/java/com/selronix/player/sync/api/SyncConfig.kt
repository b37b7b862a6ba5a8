package com.selronix.player.sync.api

import json.JsonField

/**
 * Every field is nullable, so callers must handle any of them being absent.
 */
data class SyncConfig(
    @JsonField("group_id") val groupId: Int?,
    @JsonField("group_name") val groupName: String?,
    @JsonField("anchor_epoch") val anchorEpoch: Long?
)
