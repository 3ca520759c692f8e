package uniffi.livekit_net

// Completes a Rust future whose result is returned in a RustBuffer
internal object RustFutureCompleteBufferFunction : (Long, UniffiRustCallStatus) -> RustBuffer.ByValue {
    /**
     * Forwards the future handle and call status unchanged; the returned buffer is owned by the
     * caller.
     */
    override fun invoke(future: Long, continuation: UniffiRustCallStatus) = 
        UniffiLib.ffi_livekit_net_rust_future_complete_rust_buffer(future, continuation)
}
