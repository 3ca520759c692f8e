/*
 * Allocates and frees Rust-owned buffers through the native library and checks each call's status,
 * so a failed or panicking call throws instead of returning.
 */
package uniffi.livekit_net

public object RustBufferHelper {
    fun allocRustBuffer(l: Long): RustBuffer.ByValue {
        val status = UniffiRustCallStatus()
        val value = UniffiLib.INSTANCE.ffi_livekit_net_rustbuffer_alloc(l, status)
        RustCallHelper.checkCallStatus(UnexpectedCallErrorHandler, status)
        // A successful status with a null data pointer is still rejected, because the converters
        // dereference data without checking it.
        if (value.data == null) {
            throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${l.toULong()})")
        }
        return value
    }

    fun freeRustBuffer(buf: RustBuffer.ByValue) {
        val status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.ffi_livekit_net_rustbuffer_free(buf, status)
        RustCallHelper.checkCallStatus(UnexpectedCallErrorHandler, status)
    }
}
