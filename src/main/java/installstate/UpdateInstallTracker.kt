package installstate

/** A marca de instalação OTA em andamento: o mesmo estado de app.autostart.UpdateHelper. */
typealias UpdateInstallTracker = app.autostart.UpdateHelper
