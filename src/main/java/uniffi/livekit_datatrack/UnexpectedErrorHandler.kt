package uniffi.livekit_datatrack

import errors.InternalException
import uniffi.livekit_net.RustBuffer

// Error handler for calls that are not expected to report an error:
// it frees the error buffer and returns a generic exception.
internal object UnexpectedErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * The buffer is freed because its contents are never read here.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
