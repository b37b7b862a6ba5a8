package com.selronix.player.persistence

/** One key/value setting: a row of the `app_prefs` table. */
data class AppPrefs(val key: String?, val value: String?)
