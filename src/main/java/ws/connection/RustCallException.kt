package ws.connection

import uniffi.livekit_net.ConverterHelper
import uniffi.livekit_net.ErrorEnumConverter
import uniffi.livekit_net.ErrorLifter
import uniffi.livekit_net.RustBuffer

/**
 * The error of the transport calls (WsClient, WsConnection, HttpClient); tags 1 to 5 on the wire,
 * in the order declared here.
 */
sealed class RustCallException : kotlin.Exception() {
    class Empty : RustCallException()

    class Message(override val message: String) : RustCallException()

    class Code(val code: Short) : RustCallException() {
        override val message: String get() = "code=$code"
    }

    class Timeout : RustCallException()

    class Internal(override val message: String) : RustCallException()

    companion object ErrorHandler : ErrorLifter {
        override fun lift(error_buf: RustBuffer.ByValue): RustCallException = ConverterHelper.lift(ErrorEnumConverter, error_buf)
    }
}
