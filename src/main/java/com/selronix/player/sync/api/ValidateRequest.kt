/*
 * Request body holding only the device token, sent as `token`.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ValidateRequest(
    @SerializedName("token") val token: String,
)
