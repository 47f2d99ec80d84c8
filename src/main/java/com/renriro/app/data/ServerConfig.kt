package com.renriro.app.data

/**
 * Server connection config (host + port).
 * WebSocket runs on ws://host:port/ws
 */
data class ServerConfig(
    val host: String = "",
    val port: Int = 8450
)
