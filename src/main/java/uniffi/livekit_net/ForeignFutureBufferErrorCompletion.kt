/*
 * Forwards a given call status to the Rust completion for the stored handle. It pairs the status
 * with an empty RustBuffer, since no value is returned.
 */
package uniffi.livekit_net

internal class ForeignFutureBufferErrorCompletion(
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
