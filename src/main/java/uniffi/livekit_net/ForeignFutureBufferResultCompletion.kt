/*
 * Completes the Rust future for the stored handle with a ConnectResult. The result is lowered into
 * a RustBuffer beside a default-constructed status.
 */
package uniffi.livekit_net

import bindings.ConnectResult

internal class ForeignFutureBufferResultCompletion(
    private val callback: UniffiForeignFutureCompleteRustBuffer,
    private val callbackHandle: Long,
) : (ConnectResult) -> Unit {
    override fun invoke(returnValue: ConnectResult) {
        val result = UniffiForeignFutureResultRustBuffer.UniffiByValue(
            FfiConverterHelper.lowerIntoRustBuffer(FfiConverterConnectResult, returnValue),
            UniffiRustCallStatus.ByValue()
        )

        // write() copies the fields into native memory before Rust reads them.
        result.write()
        callback.callback(callbackHandle, result)
    }
}
