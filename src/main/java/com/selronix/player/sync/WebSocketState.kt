package com.selronix.player.sync

/** Estado da conexão de um WebSocketManager. */
enum class WebSocketState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
