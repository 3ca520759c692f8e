/*
 * Wraps the native completion call for futures that yield a Rust buffer, with one shared instance
 * to pass as the complete function.
 */
package uniffi.livekit_net

class RustFutureCompleteFunction : (Long, UniffiRustCallStatus) -> RustBuffer.ByValue {
    override operator fun invoke(future: Long, continuation: UniffiRustCallStatus): RustBuffer.ByValue =
        UniffiLib.INSTANCE.ffi_livekit_net_rust_future_complete_rust_buffer(future, continuation)
    companion object {
        @JvmField
        val RUST_FUTURE_COMPLETE = RustFutureCompleteFunction()
    }
}
