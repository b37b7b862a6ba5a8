package com.selronix.player.sync.api

/** O data do login.php: nada dele é lido. */
class LoginData
