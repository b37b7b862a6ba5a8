/*
 * Group settings that Gson reads from JSON; any of the three fields may arrive as null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SyncConfig(
    @SerializedName("group_id") val groupId: Int?,
    @SerializedName("group_name") val groupName: String?,
    @SerializedName("anchor_epoch") val anchorEpoch: Long?
)
