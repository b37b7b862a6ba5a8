package com.selronix.player.sync.api

/** O data do ping.php (endpoint sem chamador). */
class PingData
