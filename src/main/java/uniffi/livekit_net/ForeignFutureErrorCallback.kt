/*
 * Wraps the given call status in a void result and passes it, with the stored handle, to the
 * completion callback.
 */
package uniffi.livekit_net

internal class ForeignFutureErrorCallback(
    private val complete: UniffiForeignFutureCompleteVoid,
    private val handle: Long,
) : (UniffiRustCallStatus.ByValue) -> Unit {
    override fun invoke(callStatus: UniffiRustCallStatus.ByValue) {
        val value1 = UniffiForeignFutureResultVoid.UniffiByValue(callStatus)
        this.complete.callback(this.handle, value1)
    }
}
