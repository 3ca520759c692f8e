package uniffi.livekit_net

import errors.InternalException

// Reports an unexpected call error
internal object UnexpectedCallErrorHandler: UniffiRustCallErrorHandler {
    /**
     * The buffer is freed unread, so none of its content appears in the exception.
     */
    override fun createException(error_buf: RustBuffer.ByValue): Any {
        // Release the error buffer before reporting
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
