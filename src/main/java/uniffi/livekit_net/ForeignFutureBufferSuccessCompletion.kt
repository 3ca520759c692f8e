/*
 * Completes the Rust future for the stored handle with an HttpResponse. The response is lowered
 * into a RustBuffer and paired with a default-constructed status.
 */
package uniffi.livekit_net

import ws.connection.HttpResponse

internal class ForeignFutureBufferSuccessCompletion(
    private val callback: UniffiForeignFutureCompleteRustBuffer,
    private val callbackHandle: Long,
) : (HttpResponse) -> Unit {
    override fun invoke(returnValue: HttpResponse) {
        var result = UniffiForeignFutureResultRustBuffer.UniffiByValue(
            FfiConverterHelper.lowerIntoRustBuffer(FfiConverterHttpResponse, returnValue),
            UniffiRustCallStatus.ByValue()
        )
        // Syncs the structure to native memory before the callback.
        result.write()
        callback.callback(callbackHandle, result)
    }
}
