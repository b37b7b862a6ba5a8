package com.selronix.player.persistence

/** The last manifest, as the compact JSON the panel sent. */
data class ManifestCache(val json: String)
