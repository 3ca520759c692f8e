/*
 * Wraps two native delegate objects, each identified by a handle, so Kotlin can call their methods
 * and later free them. Each wrapper keeps a reference count in callCounter. The object itself
 * holds one reference, and every call through callWithHandle adds one for its duration. Whichever
 * step brings the count to 0 cleans the cleanable, whose action frees the native object. destroy
 * and close drop the object's own reference once, and every native method receives a fresh handle
 * from uniffiCloneHandle rather than the stored one.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// Implementation of IncomingDataStreamManagerDelegate backed by a native handle.
open class IncomingDataStreamManagerDelegateImpl : Disposable, AutoCloseable, IncomingDataStreamManagerDelegate {
    /**
     * This flag guards destroy separately from callCounter, because the counter alone cannot tell
     * the object's own reference apart from a running call's.
     */
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference (1) plus each running call; the handle is freed at 0.
    private val callCounter = AtomicLong(1)

    /**
     * The native object's handle. A value of 0 makes uniffiCloneHandle throw and makes the clean
     * action do nothing.
     */
    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Registering in the constructor gives the cleaner the same free action that the last
        // reference release triggers through cleanable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Before running block, the loop retries compareAndSet until it raises an observed count c to
     * c + 1. It refuses at 0, where the object is already freed, and at Long.MAX_VALUE. Example:
     * with no other activity the count goes from 1 to 2 and back to 1. If destroy runs in between,
     * it takes the count from 2 to 1, and this call's decrement to 0 then frees the native object.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            // block gets a cloned handle, and the finally releases this call's reference even when
            // block throws.
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * close only forwards to destroy, so AutoCloseable use and direct destroy share one release
     * path.
     */
    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            // While a call is still running, the count stays above 0 here, and that call's finally
            // performs the clean instead.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Asks the native side for a new handle to the same object. A handle of 0 throws
     * InternalException before any native call is made.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_incomingdatastreammanagerdelegate(handle, status)
        }
    }

    /**
     * Each delegate method lowers its arguments with their FfiConverters and calls the native
     * method inside callWithHandle, which supplies the cloned handle as it.
     */
    override fun onByteStreamOpened(reader: ByteStreamReader, identity: String) = callWithHandle {
        uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_incomingdatastreammanagerdelegate_on_byte_stream_opened(
                it, FfiConverterTypeByteStreamReader.lower(reader), FfiConverterString.lower(identity), status)
        }
    }

    override fun onTextStreamOpened(reader: TextStreamReader, identity: String) = callWithHandle {
        uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_incomingdatastreammanagerdelegate_on_text_stream_opened(
                it, FfiConverterTypeTextStreamReader.lower(reader), FfiConverterString.lower(identity), status)
        }
    }

    override fun onStreamClosed(streamId: String, identity: String) = callWithHandle {
        uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_incomingdatastreammanagerdelegate_on_stream_closed(
                it, FfiConverterString.lower(streamId), FfiConverterString.lower(identity), status)
        }
    }

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs when the cleanable is cleaned, either from the last reference release or from the
         * cleaner; a 0 handle has nothing to free.
         */
        override fun run() {
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_incomingdatastreammanagerdelegate(handle, status)
            }
        }
    }
}

// Implementation of OutgoingDataStreamManagerDelegate backed by a native handle.
open class OutgoingDataStreamManagerDelegateImpl : Disposable, AutoCloseable, OutgoingDataStreamManagerDelegate {
    /**
     * Uses the same reference scheme as IncomingDataStreamManagerDelegateImpl, with the outgoing
     * delegate's native clone and free functions.
     */
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference (1) plus each running call; the handle is freed at 0.
    private val callCounter = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_outgoingdatastreammanagerdelegate(handle, status)
        }
    }

    /**
     * callWithHandle is evaluated as an argument, so its reference is held only while the native
     * method creates the future, not while the future runs. uniffiRustCallAsync then drives that
     * future with the poll, complete and free functions. It maps success to Unit and lifts
     * failures through PacketDeliveryException.ErrorHandler.
     */
    override suspend fun onPacketsAvailable(packets: List<ByteArray>) = uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanagerdelegate_on_packets_available(
                handle, FfiConverterSequenceTypeBytes.lower(packets))
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        PacketDeliveryException.ErrorHandler,
    )

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_outgoingdatastreammanagerdelegate(handle, status)
            }
        }
    }
}
