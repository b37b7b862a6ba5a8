/*
 * JSON reply of session.php: status, a nested SessionUser, manifest version and a has_updates
 * flag, each nullable.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SessionResponse(
    @SerializedName("status")           val status:          String?,
    @SerializedName("user")             val user:            SessionUser?,
    @SerializedName("manifest_version") val manifestVersion: String?,
    @SerializedName("has_updates")      val hasUpdates:      Boolean?,
)
