/*
 * Releases the error buffer unread, then returns an InternalException with a fixed message.
 */
package io.livekit.uniffi

import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.free

object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
