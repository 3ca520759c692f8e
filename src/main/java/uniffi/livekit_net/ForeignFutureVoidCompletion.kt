/*
 * Forwards a call status to the Rust void completion for the stored handle. No value travels with
 * it.
 */
package uniffi.livekit_net

internal class ForeignFutureVoidCompletion(
    private val callback: UniffiForeignFutureCompleteVoid,
    private val callbackHandle: Long,
) : (UniffiRustCallStatus.ByValue) -> Unit {
    override fun invoke(callStatus: UniffiRustCallStatus.ByValue) {
        val result =
            UniffiForeignFutureResultVoid.UniffiByValue(
                callStatus,
            )

        callback.callback(callbackHandle, result)
    }
}
