package io.livekit.uniffi

import api.PushFrameErrorReason
import uniffi.livekit_datatrack.PushFrameErrorReasonConverter
import uniffi.livekit_net.RustBuffer

/**
 * @suppress
 */
object PushFrameErrorReasonExternalErrorHandler: UniffiRustCallStatusErrorHandler<PushFrameErrorReason> {
    public override fun lift(error_buf: RustBuffer.ByValue): PushFrameErrorReason {
        // Hand the buffer over as the data track module's own RustBuffer type.
        val externalBuf = RustBuffer.ByValue()
        // Only capacity, length and data pointer are copied, so the native bytes are shared with
        // error_buf, not duplicated.
        externalBuf.capacity = error_buf.capacity
        externalBuf.len = error_buf.len
        externalBuf.data = error_buf.data
        return PushFrameErrorReasonConverter.lift(externalBuf)
    }
}
