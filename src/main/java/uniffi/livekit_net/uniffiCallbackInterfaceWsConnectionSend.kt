package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Rust awaits sending one frame on this connection; completion carries no value.
 */
internal object `uniffiCallbackInterfaceWsConnection$send` : UniffiCallbackInterfaceWsConnectionMethod0 {
    override fun callback(
        uniffiHandle: Long,
        frame: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    ) {
        // Look up the registered connection
        val uniffiObj = WsConnectionRegistry.handleMap.get(uniffiHandle)
        // The frame buffer travels with the call until the coroutine sends it.
        val makeCallContinuation = WsConnectionSendCall(uniffiObj, frame, null)
        // Completion callbacks for success and failure
        val uniffiResumeWithValue = ForeignFutureSuccessCompletion(
            uniffiFutureCallback,
            uniffiCallbackData
        )
        // Failure and success share one callback, so only one completes the future.
        val uniffiResumeWithError = ForeignFutureErrorErrorCompletion(
            uniffiFutureCallback,
            uniffiCallbackData
        )

        // Run the call in a coroutine
        val uniffiJob = GlobalScope.launch(
            block = WsConnectionSendTask(makeCallContinuation, uniffiResumeWithError, uniffiResumeWithValue, null)
        )
        // Register the job and hand its handle to Rust together with the drop callback
        val uniffiHolder = ForeignFutureRegistry.handleMap.insert(uniffiJob)
        // Rust can release an unfinished send through this holder.
        uniffiOutDroppedCallback.uniffiSetValue(
            UniffiForeignFutureDroppedCallbackStruct(
                    uniffiHolder,
                    uniffiForeignFutureDroppedCallbackImpl
                )
        )
    }
}
