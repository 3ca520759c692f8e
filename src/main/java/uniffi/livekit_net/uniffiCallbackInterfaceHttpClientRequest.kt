/*
 * Serves a request from Rust to a registered HTTP client without blocking the calling thread. The
 * callback finds the Kotlin client by handle, bundles the method, URL, headers and body into a
 * call object, and launches a coroutine that runs it. The success and error completion objects
 * share the same Rust future callback and callback data, so the outcome goes back to Rust through
 * whichever one the task uses.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object `uniffiCallbackInterfaceHttpClient$request` : UniffiCallbackInterfaceHttpClientMethod0 {
    override fun callback(
        uniffiHandle: Long,
        method: RustBuffer.ByValue,
        url: RustBuffer.ByValue,
        headers: RustBuffer.ByValue,
        body: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    ) {
        // Look up the registered client
        val uniffiObj = HttpClientRegistry.handleMap.get(uniffiHandle)
        val makeCallContinuation = HttpClientRequestCall(uniffiObj, method, url, headers, body, null)
        // Completion callbacks for success and failure
        val uniffiResumeWithValue = ForeignFutureBufferSuccessCompletion(
            uniffiFutureCallback,
            uniffiCallbackData
        )
        val uniffiResumeWithError = ForeignFutureBufferErrorCompletion(
            uniffiFutureCallback,
            uniffiCallbackData
        )

        // Run the call in a coroutine
        val uniffiJob = GlobalScope.launch(
            block = HttpClientRequestTask(makeCallContinuation, uniffiResumeWithError, uniffiResumeWithValue, null)
        )
        // Register the job and hand its handle to Rust together with the drop callback
        val uniffiHolder = ForeignFutureRegistry.handleMap.insert(uniffiJob)
        // The callback returns before the coroutine finishes, so this out-parameter gives Rust the
        // job's registry handle paired with the drop callback.
        uniffiOutDroppedCallback.uniffiSetValue(
            UniffiForeignFutureDroppedCallbackStruct(
                    uniffiHolder,
                    uniffiForeignFutureDroppedCallbackImpl
                )
        )
    }
}
