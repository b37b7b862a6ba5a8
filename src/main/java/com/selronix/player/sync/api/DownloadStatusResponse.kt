package com.selronix.player.sync.api

/** Resposta do download_status.php: só o código HTTP é lido. */
class DownloadStatusResponse
