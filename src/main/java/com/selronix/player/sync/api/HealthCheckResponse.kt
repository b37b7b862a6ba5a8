package com.selronix.player.sync.api

/** Resposta do health_check.php (endpoint sem chamador). */
class HealthCheckResponse
