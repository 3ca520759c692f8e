package uniffi.livekit_net

import bindings.WsConnectionInterface
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import ws.connection.TransportException

/**
 * Runs a WS send and reports its outcome through the foreign future callbacks:
 * a lowered [TransportException] with status 1, any other exception as its
 * UTF-8 encoded text with status 2.
 */
internal suspend fun ForeignFutureSendTask(
    connection: WsConnectionInterface,
    data: RustBuffer.ByValue,
    onError: ForeignFutureErrorCallback,
    onSuccess: ForeignFutureSuccessCallback,
) {
    try {
        // The lift is inside the try, so an exception from lifting the data is reported through
        // onError too.
        connection.send(FfiConverterByteArray.lift(data))
    } catch (e: Exception) {
        // Typed errors are lowered so the native side can lift them back into the error type.
        if (e is TransportException) {
            // Status code 1 marks a declared error whose buffer the native side lifts.
            val rustBuffer = FfiConverterTypeError.lower(e)
            val status = UniffiRustCallStatus.ByValue()
            status.code = 1.toByte()
            status.error_buf = rustBuffer
            onError(status)
        } else {
            // Other exceptions have only their text sent back, encoded as UTF-8 into a freshly
            // allocated buffer.
            val message = e.toString()
            val buffer = Charsets.UTF_8.newEncoder().apply {
                // With REPORT, malformed text makes encode throw instead of being replaced.
                onMalformedInput(CodingErrorAction.REPORT)
            }.encode(CharBuffer.wrap(message))
            // The buffer is sized to the encoded byte count, not the string length, since
            // multi-byte characters take more room.
            val rustBuffer = RustBuffer.alloc(buffer.limit().toLong()).apply {
                asByteBuffer()!!.put(buffer)
            }
            val status = UniffiRustCallStatus.ByValue()
            status.code = 2.toByte()
            status.error_buf = rustBuffer
            onError(status)
        }
        // Returns here so onSuccess is never called after onError.
        return
    }
    // Reached only when send returned normally.
    onSuccess(Unit)
}
