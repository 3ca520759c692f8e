package io.livekit.uniffi

import java.nio.ByteBuffer
import uniffi.livekit_net.ErrorLifter
import uniffi.livekit_net.ForeignFutureRegistry
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.RustBufferHelper
import uniffi.livekit_net.RustCallHelper
import uniffi.livekit_net.UniffiRustCallStatus
import uniffi.livekit_net.uniffiRustFutureContinuationCallbackImpl

// The runtime of the livekit_uniffi component. RustBuffer, the call status, the continuation and
// foreign-future callbacks and the handle maps are the ones of uniffi.livekit_net, since every
// component binds the same library.

public interface FfiConverter<KotlinType, FfiType> {
    // Convert an FFI type to a Kotlin type
    fun lift(value: FfiType): KotlinType

    // Convert an Kotlin type to an FFI type
    fun lower(value: KotlinType): FfiType

    // Read a Kotlin type from a `ByteBuffer`
    fun read(buf: ByteBuffer): KotlinType

    // Calculate bytes to allocate when creating a `RustBuffer`
    fun allocationSize(value: KotlinType): ULong

    // Write a Kotlin type to a `ByteBuffer`
    fun write(value: KotlinType, buf: ByteBuffer)

    // Lower a value into a `RustBuffer`; the buffer's len is what was written.
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        // allocationSize is an upper bound, so the buffer may be larger than what write fills.
        val rbuf = RustBufferHelper.allocRustBuffer(allocationSize(value).toLong())
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also {
                // Set explicitly so multi-byte values are written big-endian.
                it.order(java.nio.ByteOrder.BIG_ENDIAN)
            }
            write(value, bbuf)
            // len is the written byte count: FfiConverterString writes "héllo" as 10 bytes though
            // 19 were allocated.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            // Freed before rethrowing so a failed write does not leak the allocation.
            RustBufferHelper.freeRustBuffer(rbuf)
            throw e
        }
    }

    // Lift a value from a `RustBuffer`, which is freed afterwards.
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            // Leftover bytes mean read consumed less than was written, so reader and writer
            // disagree on the layout.
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            // Freed on every path, including when read throws.
            RustBufferHelper.freeRustBuffer(rbuf)
        }
    }
}

// FfiConverter that uses `RustBuffer` as the FfiType
public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

/** Lifts the error buffer of a CALL_ERROR status into the declared error [E]. */
public interface UniffiRustCallStatusErrorHandler<E : Throwable> : ErrorLifter {
    override fun lift(error_buf: RustBuffer.ByValue): E
}

internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

internal fun <E : Throwable> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) =
    RustCallHelper.checkCallStatus(errorHandler, status)

// Call a rust function that returns a Result<>.  Pass in the Error class companion that corresponds to the Err
internal inline fun <U, E : Throwable> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    // Checked only after callback returns, since Rust fills the status during the call.
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

// Call a rust function that returns a plain value
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

internal suspend fun <F, T, E : Throwable> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, uniffiRustFutureContinuationCallbackImpl, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T = RustCallHelper.rustFutureCall(rustFuture, pollFunc, completeFunc, freeFunc, liftFunc, errorHandler)

// Runs a foreign method called by Rust; an exception becomes an unexpected-error status.
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // Building the trace is guarded so the status is still set if that step throws.
        val err = try { e.stackTraceToString() } catch (_: Throwable) { "" }
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // The trace crosses as a freshly lowered RustBuffer.
        callStatus.error_buf = FfiConverterString.lower(err)
    }
}

/** Marks the constructor that wraps a handle received from Rust. */
public object UniffiWithHandle

/** Marks the constructor of an object without a Rust handle. */
public object NoHandle

public typealias UniffiHandleMap<T> = handles.HandleMap<T>
public typealias UniffiRustFutureContinuationCallback = uniffi.livekit_net.UniffiRustFutureContinuationCallback
public typealias UniffiCallbackInterfaceFree = uniffi.livekit_net.UniffiCallbackInterfaceFree
public typealias UniffiCallbackInterfaceClone = uniffi.livekit_net.UniffiCallbackInterfaceClone
public typealias UniffiForeignFutureDroppedCallback = uniffi.livekit_net.UniffiForeignFutureDroppedCallback
public typealias UniffiForeignFutureDroppedCallbackStruct = uniffi.livekit_net.UniffiForeignFutureDroppedCallbackStruct
public typealias UniffiForeignFutureCompleteVoid = uniffi.livekit_net.UniffiForeignFutureCompleteVoid
internal typealias uniffiForeignFutureDroppedCallbackImpl = uniffi.livekit_net.uniffiForeignFutureDroppedCallbackImpl

/**
 * A getter, so each access reads ForeignFutureRegistry.handleMap anew.
 */
internal val uniffiForeignFutureHandleMap get() = ForeignFutureRegistry.handleMap
