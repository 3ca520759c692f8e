package ws.connection

import uniffi.livekit_net.ConverterHelper
import uniffi.livekit_net.ErrorEnumConverter
import uniffi.livekit_net.ErrorLifter
import uniffi.livekit_net.RustBuffer

/**
 * The error of the transport calls (WsClient, WsConnection, HttpClient); tags 1 to 5 on the wire,
 * in the order declared here.
 */
sealed class TransportException : kotlin.Exception() {
    /**
     * Built with no message, so message is null for Empty and Timeout.
     */
    class Empty : TransportException()

    class Message(override val message: String) : TransportException()

    class Code(val code: Short) : TransportException() {
        /**
         * Computed on each read from code, e.g. code 404 gives "code=404".
         */
        override val message: String get() = "code=$code"
    }

    class Timeout : TransportException()

    class Internal(override val message: String) : TransportException()

    companion object ErrorHandler : ErrorLifter {
        /**
         * Narrows ErrorLifter's Throwable to TransportException, so callers get the sealed type
         * without a cast.
         */
        override fun lift(error_buf: RustBuffer.ByValue): TransportException = ConverterHelper.lift(ErrorEnumConverter, error_buf)
    }
}
