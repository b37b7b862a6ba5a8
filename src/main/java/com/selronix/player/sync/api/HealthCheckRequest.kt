package com.selronix.player.sync.api

/** Corpo do health_check.php (endpoint sem chamador). */
class HealthCheckRequest
