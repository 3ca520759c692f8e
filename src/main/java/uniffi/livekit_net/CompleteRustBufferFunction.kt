/*
 * Exposes the FFI call that completes a Rust future returning a RustBuffer as a two-argument
 * Kotlin function.
 */
package uniffi.livekit_net

internal object CompleteRustBufferFunction: Function2<Long, UniffiRustCallStatus, Any?> {
    override fun invoke(futureHandle: Long, continuation: UniffiRustCallStatus): Any? {
        return UniffiLib.ffi_livekit_net_rust_future_complete_rust_buffer(futureHandle, continuation)
    }
}
