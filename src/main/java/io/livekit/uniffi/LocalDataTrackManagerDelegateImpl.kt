package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public class LocalDataTrackManagerDelegateImpl: Disposable, AutoCloseable, LocalDataTrackManagerDelegate
 {

    constructor(withHandle : UniffiWithHandle, handle: Long) {
        this.handle = handle
        // If destroy() is never called, the cleaner frees the Rust object once this wrapper
        // becomes unreachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Creates an object without a connected Rust object; it is never freed on the Rust side.
     */
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    val handle: Long
    val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, which destroy() drops. The handle is freed only
    // when the count reaches 0, after destroy() and after every in-flight call has finished.
    private val callCounter = AtomicLong(1)

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            // Rust call returns a Long that we use directly
            
UniffiLib.uniffi_livekit_uniffi_fn_clone_localdatatrackmanagerdelegate(handle, status)
        }
    }
    

    // A separate class rather than a closure, so the cleaner does not capture `this`
    class UniffiCleanAction(private val handle: Long)  : Runnable {
        
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall() { status ->
                // Rust call does not return anything.
                
UniffiLib.uniffi_livekit_uniffi_fn_free_localdatatrackmanagerdelegate(handle, status)
                
            }
        }
    }

    override fun destroy() {
        // Only allow a single call to this method.
        if (wasDestroyed.compareAndSet(false, true)) {
            // This decrement corresponds to the initial call counter value set at
            // construction time.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    override fun close() {
        // Locking on `this` serializes close() with other code that synchronizes on this object.
        // destroy() is already idempotent.
        synchronized(this) { this.destroy() }
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuses to increment past Long.MAX_VALUE, so the counter can never wrap around to 0
            // or below.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Each call gets a fresh clone of the handle, so `handle` itself stays owned by this
            // object. On a NoHandle object this throws, but the finally block still undoes the
            // increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }
 override  fun `onPacketsAvailable`(`packets`: List<ByteArray>)
        = 
    callWithHandle {
        uniffiRustCall() { _status ->
        UniffiLib.uniffi_livekit_uniffi_fn_method_localdatatrackmanagerdelegate_on_packets_available(
            it,FfiConverterSequenceTypeBytes.lower(`packets`),_status)
        }
    }
    
    
 override  fun `onSignalRequest`(`request`: ByteArray)
        = 
    callWithHandle {
        uniffiRustCall() { _status ->
        UniffiLib.uniffi_livekit_uniffi_fn_method_localdatatrackmanagerdelegate_on_signal_request(
            it,FfiConverterByteArray.lower(`request`),_status)
        }
    }
    
    
    companion object
    
}
