package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Entry point that Rust calls to open a socket through the registered Kotlin client; completion
 * arrives asynchronously.
 */
internal object `uniffiCallbackInterfaceWsClient$connect` : UniffiCallbackInterfaceWsClientMethod0 {
    override fun callback(
        uniffiHandle: Long,
        url: RustBuffer.ByValue,
        headers: RustBuffer.ByValue,
        connectArgument: Long,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    ) {
        // Look up the registered client
        val uniffiObj = WsClientRegistry.handleMap.get(uniffiHandle)
        // connectArgument is passed through unchanged along with the url and header buffers.
        val makeCallContinuation = WsClientConnectCall(uniffiObj, url, headers, connectArgument, null)
        // Completion callbacks for success and failure
        val uniffiResumeWithValue = ForeignFutureBufferResultCompletion(
            uniffiFutureCallback,
            uniffiCallbackData
        )
        // Failure is reported through the same callback and data as success, so only one outcome
        // reaches Rust.
        val uniffiResumeWithError = WsClientConnectErrorCompletion(
            uniffiFutureCallback,
            uniffiCallbackData
        )

        // Run the call in a coroutine
        val uniffiJob = GlobalScope.launch(
            block = WsClientConnectTask(makeCallContinuation, uniffiResumeWithError, uniffiResumeWithValue, null)
        )
        // Register the job and hand its handle to Rust together with the drop callback
        val uniffiHolder = ForeignFutureRegistry.handleMap.insert(uniffiJob)
        // The holder pairs the job with the drop callback so Rust can release the work if it
        // abandons the future.
        uniffiOutDroppedCallback.uniffiSetValue(
            UniffiForeignFutureDroppedCallbackStruct(
                    uniffiHolder,
                    uniffiForeignFutureDroppedCallbackImpl
                )
        )
    }
}
