// Stand-in for the livekit_uniffi native library, livekit_common component: its RustBuffer entry
// points as plain Kotlin functions on uniffi.livekit_uniffi.NativeLibrary, in place of JNA's
// Native.register. Its buffers are the library's buffers, shared with the other components.
package uniffi.livekit_common

import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

object UniffiLib {
    val INSTANCE: UniffiLib get() = this

    fun ffi_livekit_common_rustbuffer_alloc(size: Long, status: UniffiRustCallStatus): RustBuffer.ByValue =
        uniffi.livekit_net.UniffiLib.ffi_livekit_net_rustbuffer_alloc(size, status)

    fun ffi_livekit_common_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        uniffi.livekit_net.UniffiLib.ffi_livekit_net_rustbuffer_free(buf, status)
}
