package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Non-null primitive fields: if a key is missing, Gson leaves false or 0.
 */
data class AppLogsResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("saved")
    val saved: Int
)
