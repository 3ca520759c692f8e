package uniffi.livekit_net

import ws.connection.TransportException

internal suspend fun <T : Any> ForeignFutureTask (
    block: suspend () -> T,
    errorHandler: ForeignFutureStatusCallback,
    resultHandler: ForeignFutureBytesCallback,
) {
    // Only failures of the call itself are reported to Rust; the result handler runs outside the try.
    val result = try {
        block()
    } catch(e: Exception) {
        // Only TransportException is lowered as a typed error with status code 1; everything else
        // is reported as code 2 with its toString text.
        if (e is TransportException) {
            errorHandler(
                UniffiRustCallStatus.ByValue().apply {
                    code = 1
                    error_buf = FfiConverterThrowable.lower(e)
                }
            )
        } else {
            // Unexpected error
            errorHandler(
                UniffiRustCallStatus.ByValue().apply {
                    code = 2
                    error_buf = FfiConverterString.lower(e.toString())
                }
            )
        }
        // Returning here means the result handler never runs once the error handler has been
        // called.
        return
    }
    resultHandler(result)
}
