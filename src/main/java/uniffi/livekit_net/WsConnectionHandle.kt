/*
 * Wraps a Rust connection handle as a WsConnection, with a reference count starting at 1 and a
 * cleaner registration. close, also reached via destroy, drops that first reference once and runs
 * the cleanable when the count hits zero. cloneHandle asks Rust for a further handle. send, recv
 * and closeConnection delegate to helpers.
 */
package uniffi.livekit_net

import bindings.Cleanable
import bindings.Disposable
import cleanup.HandleCleanAction
import errors.InternalException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import ws.connection.WsConnection
import ws.connection.closeCoroutine
import ws.connection.recvBlock

class WsConnectionHandle(
    pointer: Long
) : AutoCloseable, Disposable, WsConnection {

    internal val handle: Long = pointer
    private val closed: AtomicBoolean = AtomicBoolean(false)

    // Outstanding references; the Rust object is released once this drops to zero
    internal val callCounter: AtomicLong = AtomicLong(1)
    internal val cleanable: Cleanable?

    init {
        cleanable = UniffiLib.cleaner.register(this, HandleCleanAction(handle, 2))
    }

    @Synchronized
    override fun close() {
        // compareAndSet makes repeated close calls no-ops, so the initial count is decremented
        // only once.
        if (closed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) {
            cleanable?.clean()
        }
    }

    internal fun cloneHandle(): Long {
        // A zero handle cannot be cloned.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        } else {
            return uniffiRustCall(UnexpectedCallErrorHandler) { status ->
                UniffiLib.uniffi_livekit_net_fn_clone_wsconnection(handle, status)
            }
        }
    }

    override suspend fun send(frame: ByteArray) = WsSendCoroutine(this, FfiConverterByteArray.lower(frame))

    override suspend fun recv(): ByteArray? = recvBlock()

    override suspend fun closeConnection() = closeCoroutine()

    override fun destroy() = close()
}
