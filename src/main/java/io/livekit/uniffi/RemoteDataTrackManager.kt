package io.livekit.uniffi

import app.crypto.DecryptionProvider
import uniffi.livekit_common.FfiConverterByteArray
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Manager for remote data track subscriptions.
 */
@Suppress("NAME_SHADOWING")
open class RemoteDataTrackManager: Disposable, AutoCloseable, RemoteDataTrackManagerInterface
{

    // Registering with the cleaner frees the native object once this wrapper is unreachable, even
    // if destroy() is never called.
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // With handle 0 and no cleaner, every method call fails in uniffiCloneHandle().
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    constructor(`delegate`: RemoteDataTrackManagerDelegate, `decryptionProvider`: DecryptionProvider?) :
        this(UniffiWithHandle, 
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_constructor_remotedatatrackmanager_new(
        FfiConverterTypeRemoteDataTrackManagerDelegate.lower(`delegate`),FfiConverterOptionalTypeDecryptionProvider.lower(`decryptionProvider`),_status)
}
    ) {
    }

    val handle: Long
    val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, which destroy() gives up. Each in-flight call
    // adds one, and reaching zero frees the native handle.
    private val callCounter = AtomicLong(1)

    public override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // With calls still in flight the count stays above zero here, and the last call to
                // finish frees the handle instead.
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // A repeated close() does nothing, because destroy() acts only on its first call.
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy() ran and no call was in flight, so the handle may already be
            // freed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh clone from uniffiCloneHandle(), not the stored handle itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Whichever of destroy() or the last in-flight call brings the count to zero runs
                // the cleanup, so it runs once.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_remotedatatrackmanager(handle, status)
            }
        }
    }

    
    override fun `handlePacketReceived`(`packet`: kotlin.ByteArray) =
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrackmanager_handle_packet_received(it, FfiConverterByteArray.lower(`packet`),_status)
}
    }
    
    
    override fun `handleSfuJoinResponse`(`res`: kotlin.ByteArray) =
        callWithHandle {
    uniffiRustCallWithError(HandleSignalResponseException) { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrackmanager_handle_sfu_join_response(it, FfiConverterByteArray.lower(`res`),_status)
}
    }
    
    
    override fun `handleSfuParticipantUpdate`(`res`: kotlin.ByteArray, `localParticipantIdentity`: kotlin.String) =
        callWithHandle {
    uniffiRustCallWithError(HandleSignalResponseException) { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrackmanager_handle_sfu_participant_update(it, FfiConverterByteArray.lower(`res`),
        FfiConverterString.lower(`localParticipantIdentity`),_status)
}
    }
    
    
    override fun `handleSubscriberHandles`(`res`: kotlin.ByteArray) =
        callWithHandle {
    uniffiRustCallWithError(HandleSignalResponseException) { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrackmanager_handle_subscriber_handles(it, FfiConverterByteArray.lower(`res`),_status)
}
    }
    
    
    override fun `resendSubscriptionUpdates`() =
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrackmanager_resend_subscription_updates(it, _status)
}
    }


    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
    // Call the FFI function to do the cloning.
    UniffiLib.uniffi_livekit_uniffi_fn_clone_remotedatatrackmanager(this.handle, status)
}
    }

    companion object
}
