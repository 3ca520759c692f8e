/*
 * Reports a void completion for the stored handle with a default-constructed status. The Unit
 * argument is ignored.
 */
package uniffi.livekit_net

internal class ForeignFutureVoidSuccessCompletion(
    private val callback: UniffiForeignFutureCompleteVoid,
    private val callbackHandle: Long,
) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        val result =
            UniffiForeignFutureResultVoid.UniffiByValue(
                UniffiRustCallStatus.ByValue(),
            )

        // Written to native memory before the callback.
        result.write()
        callback.callback(callbackHandle, result)
    }
}
