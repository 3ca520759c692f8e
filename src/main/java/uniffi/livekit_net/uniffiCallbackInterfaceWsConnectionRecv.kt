package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import netclient.WsConnectionRecvCall

/**
 * Rust awaits the next incoming frame from this connection.
 */
internal object `uniffiCallbackInterfaceWsConnection$recv` : UniffiCallbackInterfaceWsConnectionMethod1 {
    override fun callback(
        uniffiHandle: Long,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    ) {
        // Look up the registered connection
        val uniffiObj = WsConnectionRegistry.handleMap.get(uniffiHandle)
        // Recv takes no arguments besides the connection.
        val makeCallContinuation = WsConnectionRecvCall(uniffiObj, null)
        // Completion callbacks for success and failure
        val uniffiResumeWithValue = ForeignFutureBytesResultCompletion(
            uniffiFutureCallback,
            uniffiCallbackData
        )
        // Errors use the same callback and data as results, so Rust sees one outcome.
        val uniffiResumeWithError = ForeignFutureBytesErrorCompletion(
            uniffiFutureCallback,
            uniffiCallbackData
        )

        // Run the call in a coroutine
        val uniffiJob = GlobalScope.launch(
            block = WsConnectionRecvTask(makeCallContinuation, uniffiResumeWithError, uniffiResumeWithValue, null)
        )
        // Register the job and hand its handle to Rust together with the drop callback
        val uniffiHolder = ForeignFutureRegistry.handleMap.insert(uniffiJob)
        // Rust can drop a pending receive through this holder.
        uniffiOutDroppedCallback.uniffiSetValue(
            UniffiForeignFutureDroppedCallbackStruct(
                    uniffiHolder,
                    uniffiForeignFutureDroppedCallbackImpl
                )
        )
    }
}
