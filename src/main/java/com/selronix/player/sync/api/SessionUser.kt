/*
 * User object nested under SessionResponse's user key; id, nome and formato are all nullable.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SessionUser(
    @SerializedName("id")      val id:      String?,
    @SerializedName("nome")    val nome:    String?,
    @SerializedName("formato") val formato: String?,
)
