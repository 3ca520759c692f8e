package ws.connection

/** Result of a WebSocket connect. */
data class WsConnectResult(
    var connection: WsConnection
)
