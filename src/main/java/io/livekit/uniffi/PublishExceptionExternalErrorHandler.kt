package io.livekit.uniffi

import app.crypto.PublishException
import uniffi.livekit_datatrack.DataTrackErrorConverter
import uniffi.livekit_net.RustBuffer

/**
 * @suppress
 */
object PublishExceptionExternalErrorHandler: UniffiRustCallStatusErrorHandler<PublishException> {
    public override fun lift(error_buf: RustBuffer.ByValue): PublishException {
        // Hand the buffer over as the data track module's own RustBuffer type.
        val externalBuf = RustBuffer.ByValue()
        // Only the capacity, length and data pointer are copied, so both structs point at the same
        // native error buffer.
        externalBuf.capacity = error_buf.capacity
        externalBuf.len = error_buf.len
        externalBuf.data = error_buf.data
        return DataTrackErrorConverter.lift(externalBuf)
    }
}
