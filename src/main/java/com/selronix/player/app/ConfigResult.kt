package com.selronix.player.app

/** Resultado de ConfigManager.fetchAndSaveConfig. */
sealed class ConfigResult {
    object Success : ConfigResult()
    data class Error(val throwable: Throwable?) : ConfigResult()
}
