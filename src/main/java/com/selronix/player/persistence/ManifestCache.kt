package com.selronix.player.persistence

/** The last manifest, as the compact JSON the panel sent, and when it was saved. */
data class ManifestCache(val json: String, val savedAt: Long)
