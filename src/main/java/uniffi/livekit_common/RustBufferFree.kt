/*
 * Frees a native buffer through the native library, throwing via checkCallStatus if that call
 * fails.
 */
package uniffi.livekit_common

import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

internal fun freeRustBuffer(buf: RustBuffer.ByValue) {
    var status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.ffi_livekit_common_rustbuffer_free(buf, status)
    checkCallStatus(status)
}
