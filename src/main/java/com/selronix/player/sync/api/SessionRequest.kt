package com.selronix.player.sync.api

/** Corpo do session.php (endpoint sem chamador). */
class SessionRequest
