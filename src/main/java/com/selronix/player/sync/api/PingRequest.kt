package com.selronix.player.sync.api

/** Corpo do ping.php (endpoint sem chamador). */
class PingRequest
