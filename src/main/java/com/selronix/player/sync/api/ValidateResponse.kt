/*
 * Gson wrapper pairing a nullable status string with an optional ValidateData payload.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ValidateResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("data") val data: ValidateData?
)
