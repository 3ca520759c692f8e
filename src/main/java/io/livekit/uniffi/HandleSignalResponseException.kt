/*
 * Sealed exception hierarchy with four subclasses, each carrying only a message; the ErrorHandler
 * companion builds one of them from a Rust error buffer.
 */
package io.livekit.uniffi

import uniffi.livekit_net.RustBuffer

sealed class HandleSignalResponseException(
    message: String
) : Exception(message) {
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<HandleSignalResponseException> {
        /**
         * Decoding which subclass to build, and its message, is left entirely to
         * FfiConverterTypeHandleSignalResponseError.
         */
        override fun lift(error_buf: RustBuffer.ByValue): HandleSignalResponseException {
            return FfiConverterTypeHandleSignalResponseError.lift(error_buf)
        }
    }

    class EmptyMessage(
        message: String
    ) : HandleSignalResponseException(message)

    class Decode(
        message: String
    ) : HandleSignalResponseException(message)

    class UnsupportedType(
        message: String
    ) : HandleSignalResponseException(message)

    class Internal(
        message: String
    ) : HandleSignalResponseException(message)

}
