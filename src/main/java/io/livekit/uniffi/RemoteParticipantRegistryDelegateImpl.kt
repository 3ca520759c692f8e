/*
 * Wraps a native remote participant registry delegate behind a Long handle and answers queries
 * about remote participants by calling native functions. Each query runs inside callWithHandle,
 * which counts the call in a shared counter, passes a freshly cloned handle, and releases the
 * count afterwards. destroy releases the initial count of 1, and whichever decrement reaches zero
 * runs the cleanable that frees the native handle. FfiConverter lift calls turn the raw native
 * results into Kotlin values after callWithHandle returns.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_net.UniffiRustCallStatus

// Implementation of RemoteParticipantRegistryDelegate backed by a native handle.
open class RemoteParticipantRegistryDelegateImpl : Disposable, AutoCloseable, RemoteParticipantRegistryDelegate
{
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)

    // Starts at 1 for the wrapper itself; callWithHandle adds 1 per call in flight and rejects new
    // calls once it is 0 or at Long.MAX_VALUE.
    private val callCounter = AtomicLong(1)

    // Zero only when built with the NoHandle constructor.
    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    internal inline fun <R> callWithHandle(
        block: (handle: Long) -> R
    ): R {
        // Retries when a concurrent call or destroy changed the counter after it was read.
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
            // Because the clone runs inside try, an InternalException for a NoHandle wrapper still
            // leaves the counter where it started.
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

    // For example, with no call in flight the counter goes from 1 to 0 here and the handle is
    // freed at once. With two calls in flight it goes from 3 to 2, and the later of those calls
    // frees it.
    public override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    
    // The native method returns a raw value, and FfiConverterSequenceTypeClientCapability lifts it
    // into a list only after callWithHandle has released its count.
    override fun `remoteCapabilities`(`identity`: String): List<ClientCapability> = 
    FfiConverterSequenceTypeClientCapability.lift(
        callWithHandle { it ->
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_livekit_uniffi_fn_method_remoteparticipantregistrydelegate_remote_capabilities(
                it, FfiConverterString.lower(`identity`), status)
            uniffiCheckCallStatus(handler, status)
            value
        }
    )
    
    
    // Same steps as remoteCapabilities, with the identity lowered as a string and the result
    // lifted by FfiConverterInt.
    override fun `remoteClientProtocol`(`identity`: String): kotlin.Int
        = 
    FfiConverterInt.lift(
        callWithHandle { it ->
    val handler = UniffiNullRustCallStatusErrorHandler
    val status = UniffiRustCallStatus()
    val value = UniffiLib.uniffi_livekit_uniffi_fn_method_remoteparticipantregistrydelegate_remote_client_protocol(
        it, FfiConverterString.lower(`identity`), status)
    uniffiCheckCallStatus(handler, status)
    value
}
    )
    
    
    // Passes nothing beyond the cloned handle and status, and the raw result is lifted into a list
    // of strings.
    override fun `remoteIdentities`(): List<String> = 
    FfiConverterSequenceString.lift(
        callWithHandle { it ->
    val handler = UniffiNullRustCallStatusErrorHandler
    val status = UniffiRustCallStatus()
    val value = UniffiLib.uniffi_livekit_uniffi_fn_method_remoteparticipantregistrydelegate_remote_identities(
        it, status)
    uniffiCheckCallStatus(handler, status)
    value
}
    )
    
    // Every forwarded call goes through here, so each one makes a native clone call before the
    // actual method runs.
    fun uniffiCloneHandle(): Long {
        if (this.handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val handler = UniffiNullRustCallStatusErrorHandler
        val status = UniffiRustCallStatus()
        val clonedHandle = UniffiLib.uniffi_livekit_uniffi_fn_clone_remoteparticipantregistrydelegate(
        handle, status)
        uniffiCheckCallStatus(handler, status)
        return clonedHandle
    }

    // Frees the native object once the wrapper is cleaned up.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Skipping zero keeps a handle of 0 from reaching the native free function.
            if (handle == 0L) {
                return
            }
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_livekit_uniffi_fn_free_remoteparticipantregistrydelegate(handle, status)
            uniffiCheckCallStatus(handler, status)
        }
    }

    companion object
}
