/*
 * Gson model for an item with id, nome and formato, each nullable.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ValidateData(
    @SerializedName("id") val id: String?,
    @SerializedName("nome") val nome: String?,
    @SerializedName("formato") val formato: String?
)
