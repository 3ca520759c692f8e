package ws.connection

/** An HTTP response: status code, headers and body. */
data class ConnectRequest(
    var flags: Short,
    var headers: List<Header>,
    var payload: ByteArray,
)
