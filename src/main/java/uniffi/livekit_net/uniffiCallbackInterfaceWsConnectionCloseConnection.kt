package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import netclient.WsConnectionCloseCall

/**
 * Rust awaits closing this connection; the future completes with no value.
 */
internal object `uniffiCallbackInterfaceWsConnection$closeConnection` : UniffiCallbackInterfaceWsConnectionMethod2 {
    override fun callback(
        uniffiHandle: Long,
        uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    ) {
        // Look up the registered connection
        val uniffiObj = WsConnectionRegistry.handleMap.get(uniffiHandle)
        // Only the connection object is needed, since close takes no arguments.
        val makeCallContinuation = WsConnectionCloseCall(uniffiObj, null)
        // Completion callbacks for success and failure
        val uniffiResumeWithValue = ForeignFutureVoidSuccessCompletion(
            uniffiFutureCallback,
            uniffiCallbackData
        )
        // Void completions carry only success or failure, with no result buffer.
        val uniffiResumeWithError = ForeignFutureVoidErrorCompletion(
            uniffiFutureCallback,
            uniffiCallbackData
        )

        // Run the call in a coroutine
        val uniffiJob = GlobalScope.launch(
            block = WsConnectionCloseTask(makeCallContinuation, uniffiResumeWithError, uniffiResumeWithValue, null)
        )
        // Register the job and hand its handle to Rust together with the drop callback
        val uniffiHolder = ForeignFutureRegistry.handleMap.insert(uniffiJob)
        // Lets Rust release the pending close through the holder if it drops the future.
        uniffiOutDroppedCallback.uniffiSetValue(
            UniffiForeignFutureDroppedCallbackStruct(
                    uniffiHolder,
                    uniffiForeignFutureDroppedCallbackImpl
                )
        )
    }
}
