/*
 * Performs a connection send through native code: the payload is lifted to bytes and lowered
 * again, the handle's call counter is raised around the native call that creates the future, and
 * that future is then polled to completion with void adapters, with errors mapped by
 * TransportException.ErrorHandler.
 */
package uniffi.livekit_net

import bindings.WsConnectionInterface
import ws.connection.FutureCompleteAdapter
import ws.connection.FutureFreeAdapter
import ws.connection.FuturePollAdapter
import ws.connection.TransportException

/**
 * Sends [data] over [connection]. The connection's call counter is held only
 * while the native send future is created; the future is awaited afterwards.
 */
internal suspend fun WsSendCoroutine(connection: WsConnectionInterface, data: RustBuffer.ByValue) {
    val converter = FfiConverterByteArray
    val bytes = converter.lift(data)
    val handle = connection as WsConnectionHandle
    val refCount = handle.callCounter
    val cleanable = handle.cleanable

    // Compare-and-set loop that refuses a counter of zero, meaning destroyed, or one at
    // Long.MAX_VALUE; for example, 1 becomes 2, and the loop retries if another thread changed the
    // value in between.
    while (true) {
        val current = refCount.get()
        if (current == 0L) {
            throw IllegalStateException(WsConnectionHandle::class.java.simpleName + " object has already been destroyed")
        }
        if (current == Long.MAX_VALUE) {
            throw IllegalStateException(WsConnectionHandle::class.java.simpleName + " call counter would overflow")
        }
        if (refCount.compareAndSet(current, current + 1)) {
            break
        }
    }

    val rustFuture = try {
        val pointer = handle.cloneHandle()
        UniffiLib.INSTANCE.uniffi_livekit_net_fn_method_wsconnection_send(pointer, converter.lower(bytes))
    } finally {
        // Runs even if cloning or the native call throws; whichever call brings the counter to
        // zero triggers cleanup.
        if (refCount.decrementAndGet() == 0L) {
            cleanable?.clean()
        }
    }

    RustCallHelper.rustFutureCall(
        rustFuture,
        FuturePollAdapter.pollVoid,
        FutureCompleteAdapter.completeVoid,
        FutureFreeAdapter.freeVoid,
        FutureFreeAdapter.ignoreUnit,
        TransportException.ErrorHandler,
    )
}
