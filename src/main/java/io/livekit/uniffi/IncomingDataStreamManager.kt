package io.livekit.uniffi

import uniffi.livekit_common.FfiConverterByteArray
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * An implementation of a [IncomingDataStreamManager] from the Rust Crate.
 */
public open class IncomingDataStreamManager: Disposable, AutoCloseable, IncomingDataStreamManagerInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * Constructor for object instances wrapping an existing handle created by Rust.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action keeps only the handle, not this wrapper, so the wrapper can still
        // become unreachable and be cleaned.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Constructor for instances without an underlying Rust handle.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // With a zero handle and no cleaner, any method that needs the handle throws
        // InternalException.
        this.handle = 0
        this.cleanable = null
    }

    @Suppress("CONFUSING_OVERLOAD_RESOLUTION")
    constructor(`delegate`: IncomingDataStreamManagerDelegate, `value`: ULong?) :
        this(UniffiWithHandle, uniffiRustCall() { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_constructor_incomingdatastreammanager_new(
        FfiConverterTypeIncomingDataStreamManagerDelegate.lower(`delegate`),FfiConverterOptionalULong.lower(`value`),_status)
}
)

    val handle: Long

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `openStreamCount`(): ULong {
            // The count comes back through an async Rust future of u64. No error type is mapped
            // for it.
            return uniffiRustCallAsync(
        callWithHandle { handle ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_incomingdatastreammanager_open_stream_count(
                    handle,
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterULong.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }

    override fun `abortAllStreams`() {
        callWithHandle {
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_incomingdatastreammanager_abort_all_streams(
                it, _status)
}
        }
    }

    override fun `abortStreamsFrom`(`identity`: kotlin.String) {
        callWithHandle {
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_incomingdatastreammanager_abort_streams_from(
                it, 
        FfiConverterString.lower(`identity`),_status)
}
        }
    }

    override fun `handlePacketReceived`(`packet`: kotlin.ByteArray, `encryptionType`: EncryptionType) {
        callWithHandle {
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_incomingdatastreammanager_handle_packet_received(
                it, 
        FfiConverterByteArray.lower(`packet`),
        FfiConverterTypeEncryptionType.lower(`encryptionType`),_status)
}
        }
    }

    /**
     * Internal method to execute an operation with the object's handle.
     * Tracks method calls and ensures proper cleanup of the underlying Rust resource.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment call counter
        do {
            val c = callCounter.get()
            // Zero means destroy() has already dropped the initial count and cleanup may have run,
            // so new calls are refused.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses the call rather than let the counter wrap past Long.MAX_VALUE.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently
        try {
            // Each call gets a fresh clone of the handle rather than the stored one.
            // uniffiCloneHandle throws for NoHandle instances.
            return block(uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (callCounter.decrementAndGet() == 0L) {
                // If destroy() ran while this call was in flight, the last call to finish does the
                // cleanup.
                cleanable?.clean()
            }
        }
    }

    // Frees the Rust object behind the handle when the cleaner runs
    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // A zero handle has no Rust object behind it, so there is nothing to free.
            if (handle == 0L) {
                return
            }
            uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_incomingdatastreammanager(handle, status)
            }
        }
    }

    /**
     * Clones the handle for Rust Arcs.
     * Returns a new handle that should be used by the new object.
     * 
     * Throws an InternalException if called on a NoHandle object.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        } else {
            return uniffiRustCall() { status ->
                    UniffiLib.uniffi_livekit_uniffi_fn_clone_incomingdatastreammanager(handle, status)
            }
        }
    } 

    // Starts at 1 for the reference held until destroy(), and each in-flight call adds one.
    // Example: two running calls give 3, and after destroy() and both calls finish it reaches 0.
    private val callCounter = AtomicLong(1L)

    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Cleanup runs here only when no call is in flight. Otherwise the last finishing
                // call in callWithHandle does it.
                cleanable?.clean()
            }
        }
    }

    // Whether destroy() has already run
    private val wasDestroyed = AtomicBoolean(false)

    val cleanable: UniffiCleaner.Cleanable?

    companion object
}
