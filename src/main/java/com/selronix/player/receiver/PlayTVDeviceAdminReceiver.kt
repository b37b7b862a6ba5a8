package com.selronix.player.receiver

import android.app.admin.DeviceAdminReceiver

/** Receiver de administrador do aparelho (Device Owner: reboot e instalação silenciosa). */
class PlayTVDeviceAdminReceiver : DeviceAdminReceiver()
