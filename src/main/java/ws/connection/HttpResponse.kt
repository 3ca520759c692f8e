package ws.connection

/** An HTTP response: status code, headers and body. */
data class HttpResponse(
    var status: Short,
    var headers: List<Header>,
    var body: ByteArray,
)
