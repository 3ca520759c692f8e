/*
 * Wraps a native remote data track manager delegate behind a Long handle and forwards each
 * delegate method to a native function. Every forwarded call goes through callWithHandle, which
 * raises a shared call counter, hands the block a freshly cloned handle, and lowers the counter
 * afterwards. destroy releases the counter's initial count of 1. Whichever decrement brings the
 * counter to zero runs the cleanable registered at construction, whose UniffiCleanAction frees the
 * native handle.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_net.UniffiRustCallStatus

// Implementation of RemoteDataTrackManagerDelegate backed by a native handle.
open class RemoteDataTrackManagerDelegateImpl : Disposable, AutoCloseable, RemoteDataTrackManagerDelegate
{
    // Guards destroy so the counter's initial count is released at most once, even when close or
    // destroy is called repeatedly or from several threads.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)

    // Counts the wrapper's own reference (the initial 1) plus calls in flight, and 0 means no new
    // call may start. For example, one call in flight makes it 2, destroy during that call drops
    // it to 1, and that call's finally drops it to 0 and cleans.
    private val callCounter = AtomicLong(1)

    // Zero marks a wrapper built with NoHandle; uniffiCloneHandle refuses it and the clean action
    // skips it.
    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds only the Long handle, not this wrapper.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // With no cleanable, the final decrement releases nothing, and any forwarded call fails in
    // uniffiCloneHandle with InternalException.
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    internal inline fun <R> callWithHandle(
        block: (handle: Long) -> R
    ): R {
        // The compare-and-set retries when another thread changed the counter between the read and
        // the update, so a counter at 0 or Long.MAX_VALUE is never incremented.
        do {
            val counter = callCounter.get()
            if (counter == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (counter == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
            // It's safe to increment the call counter now.
        } while (!this.callCounter.compareAndSet(counter, counter + 1L))
        // Call the wrapped block, making sure to clean up if we throw.
        try {
            // The handle is cloned inside try, so if cloning throws, the finally block still
            // undoes the increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement matches the increment above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }
    
    @Synchronized
    override fun close() {
        destroy()
    }

    public override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    
    // Lowers the bytes, passes the cloned handle and a fresh status to the native method, then
    // checks that status; the other two delegate methods follow the same steps with their own
    // converters.
    override fun `onSignalRequest`(`request`: ByteArray): Unit
        = 
        callWithHandle { it ->
    val handler = UniffiNullRustCallStatusErrorHandler
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrackmanagerdelegate_on_signal_request(
        it, FfiConverterByteArray.lower(`request`), status)
    uniffiCheckCallStatus(handler, status)
    }
    
    
    override fun `onTrackPublished`(`track`: RemoteDataTrack): Unit
        = 
        callWithHandle { it ->
    val handler = UniffiNullRustCallStatusErrorHandler
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrackmanagerdelegate_on_track_published(
        it, FfiConverterTypeRemoteDataTrack.lower(`track`), status)
    uniffiCheckCallStatus(handler, status)
    }
    
    
    override fun `onTrackUnpublished`(`sid`: String): Unit
        = 
        callWithHandle { it ->
    val handler = UniffiNullRustCallStatusErrorHandler
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrackmanagerdelegate_on_track_unpublished(
        it, FfiConverterString.lower(`sid`), status)
    uniffiCheckCallStatus(handler, status)
    }
    
    // The stored handle is only the source here; the native clone function returns a new handle
    // value, and that value is returned only after its status passes the check.
    fun uniffiCloneHandle(): Long {
        if (this.handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val handler = UniffiNullRustCallStatusErrorHandler
        val status = UniffiRustCallStatus()
        val clonedHandle = UniffiLib.uniffi_livekit_uniffi_fn_clone_remotedatatrackmanagerdelegate(
        handle, status)
        uniffiCheckCallStatus(handler, status)
        return clonedHandle
    }

    // Frees the native object once the wrapper is cleaned up.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // A zero handle names no native object, so nothing is freed.
            if (handle == 0L) {
                return
            }
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_livekit_uniffi_fn_free_remotedatatrackmanagerdelegate(handle, status)
            uniffiCheckCallStatus(handler, status)
        }
    }

    companion object
}
