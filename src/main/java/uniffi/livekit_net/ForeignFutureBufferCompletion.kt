/*
 * Function object that reports a status to Rust. Each call passes the stored handle, an empty
 * RustBuffer and the given status to the completion callback.
 */
package uniffi.livekit_net

internal class ForeignFutureBufferCompletion(
    private val callback: UniffiForeignFutureCompleteRustBuffer,
    private val callbackHandle: Long,
) : (UniffiRustCallStatus.ByValue) -> Unit {
    override fun invoke(callStatus: UniffiRustCallStatus.ByValue) {
        val result = UniffiForeignFutureResultRustBuffer.UniffiByValue(
            RustBuffer.ByValue(),
            callStatus,
        )
        callback.callback(callbackHandle, result)
    }
}
