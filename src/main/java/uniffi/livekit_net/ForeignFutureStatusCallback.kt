package uniffi.livekit_net

// Completes the foreign future with an empty return value and the given call status.
internal class ForeignFutureStatusCallback (
    private val completer: UniffiForeignFutureCompleteRustBuffer,
    private val handle: Long
) : (UniffiRustCallStatus.ByValue) -> Unit {
    override operator fun invoke(callStatus: UniffiRustCallStatus.ByValue) {
        val ret = UniffiForeignFutureResultRustBuffer.UniffiByValue(
            RustBuffer.ByValue(),
            callStatus
        )
        // The return buffer is empty, so the status carries any error.
        completer.callback(handle, ret)
    }
}
