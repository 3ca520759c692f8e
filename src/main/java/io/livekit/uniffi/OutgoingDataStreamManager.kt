/*
 * Wraps a native handle for an object that sends outgoing byte, file and text streams, and
 * forwards each suspend method to a native async function. The primary constructor stores the
 * handle returned by the native constructor and registers a cleanup action that frees it.
 * callCounter starts at 1, which stands for the object's own reference. Each call adds 1 while it
 * runs and then removes it. destroy removes the initial 1, and whichever step brings the counter
 * to 0 runs clean(). Each send method lowers its arguments, obtains a native future, then polls,
 * completes, frees and lifts it, with failures mapped by DataStreamException.ErrorHandler.
 */
package io.livekit.uniffi

import uniffi.livekit_common.FfiConverterByteArray
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class OutgoingDataStreamManager: Disposable, AutoCloseable, OutgoingDataStreamManagerInterface
 {

    // The raw native handle; 0 means no native object exists. Calls never pass it directly but
    // always pass a clone made by uniffiCloneHandle.
    val handle: Long
    // Null for NoHandle objects, so the cleanable?.clean() calls do nothing for them.
    val cleanable: UniffiCleaner.Cleanable?
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Counts the object's own reference plus in-flight calls, and 0 means no call is accepted any
    // more. For example, with one call running the value is 2; destroy lowers it to 1, and when
    // the call finishes it reaches 0 and cleanup runs.
    private val callCounter: AtomicLong = AtomicLong(1L)

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The registered action captures only the handle, not this wrapper.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Creates an object without a native handle. Any attempt to call into Rust
     * through an object constructed this way fails.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A 0 handle makes uniffiCloneHandle throw InternalException and makes UniffiCleanAction
        // skip the native free.
        this.handle = 0L
        this.cleanable = null
    }

    // The native constructor runs inside uniffiRustCall with both delegates lowered, and the
    // handle it returns feeds the primary constructor.
    constructor(`delegate`: OutgoingDataStreamManagerDelegate, `registry`: RemoteParticipantRegistryDelegate) :
        this(UniffiWithHandle,
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_constructor_outgoingdatastreammanager_new(FfiConverterTypeOutgoingDataStreamManagerDelegate.lower(`delegate`),FfiConverterTypeRemoteParticipantRegistryDelegate.lower(`registry`),_status)
})

    override fun destroy() {
        // Only the first call releases the initial reference held by the object itself.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // The counter reaches 0 here only when no call is in flight; otherwise the last call
            // to finish runs clean().
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Repeated close calls are harmless because destroy acts only on its first call.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Raise the call counter so the native object stays alive during the call.
        do {
            // This is a compare-and-set loop: if another thread changes the counter between get
            // and compareAndSet, the loop rereads the counter and retries.
            val count = this.callCounter.get()
            // A 0 count means destroy has already released the last reference, so the handle may
            // already be freed.
            if (count == 0L) {
                throw IllegalStateException(this.javaClass.simpleName + " object has already been destroyed")
            }
            // Incrementing at Long.MAX_VALUE would wrap to a negative count.
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException(this.javaClass.simpleName + " call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(count, count + 1L))
        try {
            // The block receives a fresh clone of the handle, and the native function consumes
            // that clone.
            return block(this.uniffiCloneHandle())
        } finally {
            // Running this in finally releases the counter even when the block throws.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_outgoingdatastreammanager(handle, status)
        }
    }

    /**
     * Sends a byte array as a byte stream.
     * Returns `ByteStreamInfo` for the sent stream.
     */
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendBytes`(`bytes`: kotlin.ByteArray, `options`: StreamByteOptions): ByteStreamInfo {
        // callWithHandle wraps only the synchronous creation of the future, so the call counter is
        // released before the future is polled.
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_bytes(
                    uniffiHandle,
                    FfiConverterByteArray.lower(`bytes`),
                    FfiConverterTypeStreamByteOptions.lower(`options`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeByteStreamInfo.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }
    

    /**
     * Sends a file from the given path as a byte stream.
     * Returns `ByteStreamInfo` for the sent stream.
     */
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendFile`(`path`: kotlin.String, `options`: StreamByteOptions): ByteStreamInfo {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_file(
                    uniffiHandle,
                    FfiConverterString.lower(`path`),
                    FfiConverterTypeStreamByteOptions.lower(`options`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeByteStreamInfo.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }
    

    /**
     * Sends a string as a text stream.
     * Returns `TextStreamInfo` for the sent stream.
     */
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `sendText`(`text`: kotlin.String, `options`: StreamTextOptions): TextStreamInfo {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_text(
                    uniffiHandle,
                    FfiConverterString.lower(`text`),
                    FfiConverterTypeStreamTextOptions.lower(`options`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeTextStreamInfo.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }
    

    /**
     * Stream a byte stream.
     * Returns a `ByteStreamWriter` to write to.
     */
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `streamBytes`(`options`: StreamByteOptions): ByteStreamWriter {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_bytes(
                    uniffiHandle,
                    FfiConverterTypeStreamByteOptions.lower(`options`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeByteStreamWriter.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }
    

    /**
     * Stream a text stream.
     * Returns a `TextStreamWriter` to write to.
     */
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `streamText`(`options`: StreamTextOptions): TextStreamWriter {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_text(
                    uniffiHandle,
                    FfiConverterTypeStreamTextOptions.lower(`options`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeTextStreamWriter.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    // The action holds only the handle, so the cleaner keeps no reference to the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Objects built with NoHandle carry 0, so nothing is freed for them.
            if (handle != 0L) {
                uniffiRustCall { status ->
                    UniffiLib.uniffi_livekit_uniffi_fn_free_outgoingdatastreammanager(handle, status)
                }
            }
        }
    }

    // The companion object is empty and has no members.
    companion object
}
