/*
 * Declares the JNA callback signatures for Rust-future polling, foreign-object free and clone,
 * foreign-future drop and completion, and the transport vtable methods. Two registries tie handles
 * to Kotlin state. Continuation handles resume a suspended poll, and ForeignFutureRegistry maps a
 * handle to the Job running a foreign call. Both implementations here remove the entry as they act
 * on it.
 */
package uniffi.livekit_net

import com.sun.jna.Callback
import kotlinx.coroutines.Job
import kotlin.coroutines.resume

/** Rust calls this when a polled future is ready (0) or should be polled again (1). */
public interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

/** Resumes the coroutine registered under [data] in RustCallHelper.continuationHandles. */
public object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        // Removing rather than reading the entry releases it as the coroutine resumes, and
        // pollResult becomes the value the suspended poll receives.
        RustCallHelper.continuationHandles.remove(data).resume(pollResult)
    }
}

public interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}

public interface UniffiCallbackInterfaceClone : Callback {
    fun callback(handle: Long): Long
}

/** Rust calls this when it drops a foreign future before its completion. */
public interface UniffiForeignFutureDroppedCallback : Callback {
    fun callback(handle: Long)
}

/** Cancels the job of a foreign future that Rust dropped. */
internal object uniffiForeignFutureDroppedCallbackImpl : UniffiForeignFutureDroppedCallback {
    override fun callback(handle: Long) {
        // The job is removed and cancelled together, so the dropped future's coroutine is asked to
        // stop and its handle is released in one step.
        ForeignFutureRegistry.handleMap.remove(handle).cancel()
    }
}

public interface UniffiForeignFutureCompleteVoid : Callback {
    /**
     * callbackData carries back the uniffiCallbackData that Rust supplied with the method call.
     */
    fun callback(callbackData: Long, result: UniffiForeignFutureResultVoid.UniffiByValue)
}

public interface UniffiForeignFutureCompleteRustBuffer : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultRustBuffer.UniffiByValue)
}

/** HttpClient.request */
public interface UniffiCallbackInterfaceHttpClientMethod0 : Callback {
    /**
     * Asynchronous: the result goes through uniffiFutureCallback with uniffiCallbackData, and the
     * out struct receives the drop callback Rust may use.
     */
    fun callback(
        uniffiHandle: Long,
        method: RustBuffer.ByValue,
        url: RustBuffer.ByValue,
        headers: RustBuffer.ByValue,
        body: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

/** WsClient.connect */
public interface UniffiCallbackInterfaceWsClientMethod0 : Callback {
    /**
     * Completes through the RustBuffer callback, like request, because a serialized result comes
     * back.
     */
    fun callback(
        uniffiHandle: Long,
        url: RustBuffer.ByValue,
        headers: RustBuffer.ByValue,
        connectArgument: Long,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

/** WsConnection.send */
public interface UniffiCallbackInterfaceWsConnectionMethod0 : Callback {
    /**
     * send and close complete through the void callback, while recv uses the RustBuffer one
     * because only recv returns data.
     */
    fun callback(
        uniffiHandle: Long,
        frame: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

/** WsConnection.recv */
public interface UniffiCallbackInterfaceWsConnectionMethod1 : Callback {
    fun callback(
        uniffiHandle: Long,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

/** WsConnection.closeConnection */
public interface UniffiCallbackInterfaceWsConnectionMethod2 : Callback {
    fun callback(
        uniffiHandle: Long,
        uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

/** Jobs of the foreign futures Rust is awaiting, by the handle Rust may drop them with. */
internal object ForeignFutureRegistry {
    /**
     * uniffiForeignFutureDroppedCallbackImpl removes and cancels entries from this map.
     */
    val handleMap = handles.HandleMap<Job>()
}
