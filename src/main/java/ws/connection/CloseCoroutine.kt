/*
 * Suspends until the native close on a connection finishes. A compare-and-set loop first raises
 * the handle's call counter so the handle stays alive while the native close call returns a future
 * handle, and then the count is released. The future is then driven with the void poll, complete
 * and free adapters, and errors go to UnexpectedCallErrorHandler.
 */
package ws.connection

import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_net.RustCallHelper
import uniffi.livekit_net.UnexpectedCallErrorHandler
import uniffi.livekit_net.UniffiLib
import uniffi.livekit_net.WsConnectionHandle

/** Close the connection and wait for the close handshake to complete. */
suspend fun WsConnection.closeCoroutine() {
    // Throws ClassCastException if the receiver is not a WsConnectionHandle.
    val connection = this as WsConnectionHandle
    var callCounter: AtomicLong
    var cleanable: Cleanable?
    var count: Long
    // Hold a call reference so the native pointer is not freed during the call
    do {
        callCounter = connection.callCounter
        cleanable = connection.cleanable
        count = callCounter.get()
        if (count == 0L) {
            throw IllegalStateException(
                WsConnectionHandle::class.java.simpleName + " object has already been destroyed"
            )
        }
        if (count == Long.MAX_VALUE) {
            throw IllegalStateException(WsConnectionHandle::class.java.simpleName + " call counter would overflow")
        }
    } while (!callCounter.compareAndSet(count, 1L + count))
    val futureHandle: Long
    try {
        val _pointer = connection.cloneHandle()
        futureHandle = UniffiLib.INSTANCE.uniffi_livekit_net_fn_method_wsconnection_close(_pointer)
    } finally {
        // If this call held the last reference, cleanup runs here, after the future handle was
        // obtained.
        if (callCounter.decrementAndGet() == 0L && cleanable != null) {
            cleanable.clean()
        }
    }
    RustCallHelper.rustFutureCall(
        futureHandle,
        FuturePollAdapter.pollVoid,
        FutureCompleteAdapter.completeVoid,
        FutureFreeAdapter.freeVoid,
        FutureFreeAdapter.ignoreUnit,
        UnexpectedCallErrorHandler
    )
}
