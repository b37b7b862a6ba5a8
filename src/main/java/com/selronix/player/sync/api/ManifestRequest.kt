package com.selronix.player.sync.api

import p4.c_2

/**
 * Only token is required; lastManifest defaults to null and lite to 1.
 */
data class ManifestRequest(
    @c_2("token") val token: String,
    @c_2("last_manifest") val lastManifest: String? = null,
    @c_2("lite") val lite: Int = 1
)
