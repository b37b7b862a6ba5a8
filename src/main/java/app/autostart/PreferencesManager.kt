package app.autostart

/** O mesmo gerenciador de preferências do app, pelo nome que os chamadores importam. */
typealias PreferencesManager = com.selronix.player.util.PreferencesManager
