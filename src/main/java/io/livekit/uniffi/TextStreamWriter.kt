/*
 * Wraps a native text stream writer, reached through a Long handle, so Kotlin code can write text,
 * close the stream, check whether it is open and read its info. Each method goes through
 * callWithHandle, which raises a call counter so the handle cannot be freed mid-call and passes a
 * cloned handle to the native function. The counter starts at 1 for the owner's reference, and
 * destroy or close removes that reference. Whichever decrement brings the counter to zero runs the
 * clean action that frees the native writer, after which every method throws
 * IllegalStateException.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class TextStreamWriter: Disposable, AutoCloseable, TextStreamWriterInterface
{
    // Makes destroy remove the owner's count at most once, so repeated close or destroy calls
    // cannot take the counter below the number of calls still running.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // 1 stands for the owner's reference, each running call adds one, and 0 means the native
    // object has been freed.
    private val callCounter: AtomicLong = AtomicLong(1)

    val handle: Long
    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle

        // The action holds only the handle, not this object, so the cleaner can still run it once
        // this object is unreachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Gives an object with handle 0 and no cleanable, so uniffiCloneHandle throws and the clean
    // action does nothing.
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Example: two threads both read 1, one sets it to 2, and the other's compareAndSet
            // fails, so it rereads 2 and sets 3.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The native side gets a fresh clone of the handle rather than the stored handle
            // itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, there's nothing to free.
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_textstreamwriter(handle, status)
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_textstreamwriter(handle, status)
        }
    }

    // callWithHandle only guards starting the native future, while polling, completing and freeing
    // it happen afterwards in uniffiRustCallAsync, and failures map through
    // DataStreamException.ErrorHandler.
    override suspend fun closeStream()
        = uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamwriter_close(
                it
            )
            },
                    { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
                    { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
                    { },
                    DataStreamException.ErrorHandler,
            )
    
    override suspend fun closeWithReason(`reason`: kotlin.String)
        = uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamwriter_close_with_reason(
                it,
        FfiConverterString.lower(`reason`),
            )
            },
                    { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
                    { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
                    { },
                    DataStreamException.ErrorHandler,
            )
    
    // The native result comes back as an i8 and is lifted to a Boolean, and failures go to
    // UniffiNullRustCallStatusErrorHandler instead of DataStreamException.
    override suspend fun `isOpen`(): kotlin.Boolean
        = uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamwriter_is_open(
                it
            )
            },
                    { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_i8(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_i8(future, continuation) },
                    { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_i8(future) },
                    // lift function
                    { FfiConverterBoolean.lift(it) },
                    // Error handler
                    UniffiNullRustCallStatusErrorHandler,
            )
    
    // The text is lowered before the future starts, and the empty lift function discards the void
    // result.
    override suspend fun `write`(`text`: kotlin.String)
        = uniffiRustCallAsync(
            callWithHandle {
            UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamwriter_write(
                it,
        FfiConverterString.lower(`text`),
            )
            },
                    { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
                    { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
                    { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
                    { },
                    DataStreamException.ErrorHandler,
            )
    
    // Only delegates to destroy, whose compareAndSet already makes a second call do nothing.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    override fun destroy() {
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Unlike the others this call is synchronous, and the returned value is lifted to
    // TextStreamInfo after callWithHandle has already released its count.
    override fun `info`(): `TextStreamInfo`  = FfiConverterTypeTextStreamInfo.lift(
        callWithHandle {
        uniffiRustCall() { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamwriter_info(it,  _status)
}
        }
    )

    companion object
}
