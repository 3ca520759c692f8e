/*
 * Hands a byte-array result to the completer as a RustBuffer result struct tagged with the
 * future's handle.
 */
package uniffi.livekit_net

internal class ForeignFutureBytesCallback (
    private val completer: UniffiForeignFutureCompleteRustBuffer,
    private val handle: Long
) : (Any) -> Unit {
    override operator fun invoke(bytes: Any) {
        val value_ = FfiConverterByteArray.lower(bytes as kotlin.ByteArray)
        val returnValue = UniffiForeignFutureResultRustBuffer.UniffiByValue(
            value_,
            UniffiRustCallStatus.ByValue()
        )
        // Copies the Kotlin fields into the struct's native memory before the completer reads it.
        returnValue.write()
        completer.callback(handle, returnValue)
    }
}
