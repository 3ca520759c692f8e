/*
 * Suspends until the native side delivers the next message on the connection. As in
 * closeCoroutine, it raises the handle's call counter with compare-and-set while the native recv
 * call returns a future handle. It then releases the count and runs the cleaner if the count
 * reaches zero. The future is polled as a RustBuffer, completed and converted to bytes by the
 * shared functions, and errors are mapped through TransportException.
 */
package ws.connection

import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_net.RustBufferToBytesFunction
import uniffi.livekit_net.RustCallHelper
import uniffi.livekit_net.RustFutureCompleteBufferFunction
import uniffi.livekit_net.UniffiLib
import uniffi.livekit_net.WsConnectionHandle

/** Receive the next message. */
suspend fun WsConnection.recvBlock(): Message? {
    val connection = this as WsConnectionHandle
    var callCounter: AtomicLong
    var cleanable: Cleanable?
    var count: Long
    // Hold a call reference so the native pointer is not freed during the call
    do {
        callCounter = connection.callCounter
        cleanable = connection.cleanable
        count = callCounter.get()
        // A count of zero means the handle was already destroyed, so no native call may start.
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
        futureHandle = UniffiLib.INSTANCE.uniffi_livekit_net_fn_method_wsconnection_recv(_pointer)
    } finally {
        if (callCounter.decrementAndGet() == 0L && cleanable != null) {
            cleanable.clean()
        }
    }
    // The result is nullable, so a call can finish without a message.
    return RustCallHelper.rustFutureCall(
        futureHandle,
        FuturePollAdapter.pollRustBufferRecv,
        RustFutureCompleteBufferFunction,
        FutureFreeAdapter.freeRustBufferRecv,
        RustBufferToBytesFunction,
        TransportException
    )
}
