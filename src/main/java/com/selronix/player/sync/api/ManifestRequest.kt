/*
 * Manifest request body; Gson omits lastManifest when null by default, while lite sends 1.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ManifestRequest(
    @SerializedName("token") val token: String,
    @SerializedName("last_manifest") val lastManifest: String? = null,
    @SerializedName("lite") val lite: Int = 1
)
