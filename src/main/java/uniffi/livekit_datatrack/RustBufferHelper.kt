/*
 * Allocates and frees native buffers through the datatrack library, checking each call's status
 * with UnexpectedErrorHandler so a failed call becomes an exception.
 */
package uniffi.livekit_datatrack

import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

// Allocation and release of `RustBuffer`s through the native library.

internal fun RustBuffer.Companion.alloc(size: ULong): RustBuffer.ByValue {
    val status = UniffiRustCallStatus()
    val buf = UniffiLib.ffi_livekit_datatrack_rustbuffer_alloc(size.toLong(), status)
    RustCallChecker.checkCallStatus(UnexpectedErrorHandler, status)
    // A call that reports success can still leave the data pointer null; that case throws with the
    // requested size in the message.
    if (buf.data == null) {
        throw RuntimeException(
            "RustBuffer.alloc() returned null data pointer (size=${size})"
        )
    }
    return buf
}

internal fun RustBuffer.Companion.free(buf: RustBuffer.ByValue) {
    val status = UniffiRustCallStatus()
    UniffiLib.ffi_livekit_datatrack_rustbuffer_free(buf, status)
    RustCallChecker.checkCallStatus(UnexpectedErrorHandler, status)
}
