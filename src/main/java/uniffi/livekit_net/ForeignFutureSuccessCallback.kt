/*
 * Ends a void foreign future through the completion callback with a freshly constructed call
 * status.
 */
package uniffi.livekit_net

internal class ForeignFutureSuccessCallback(
    private val complete: UniffiForeignFutureCompleteVoid,
    private val handle: Long,
) : (Unit) -> Unit {
    override fun invoke(value: Unit) {
        val result = UniffiForeignFutureResultVoid.UniffiByValue(UniffiRustCallStatus.ByValue())
        result.write()
        complete.callback(handle, result)
    }
}
