/*
 * Maps Rust call outcomes to Kotlin results or exceptions and drives Rust futures from coroutines.
 * checkCallStatus turns a status into success, a lifted typed error, or an InternalException for
 * panics and unknown codes. rustFutureCall suspends once per poll and parks each continuation in
 * continuationHandles so the Rust callback can resume it. It then completes the future, checks the
 * status, lifts the result and always frees the future.
 */
package uniffi.livekit_net

import errors.InternalException
import handles.HandleMap
import kotlin.coroutines.Continuation
import kotlinx.coroutines.suspendCancellableCoroutine

public abstract class RustCallHelper {
    public companion object {
        @JvmField
        val continuationHandles: HandleMap<Continuation<Byte>> = HandleMap(4)
        @JvmField
        val handles: HandleMap<Any> = HandleMap(4)

        @JvmStatic
        fun checkCallStatus(errorConverter: ErrorLifter, status: UniffiRustCallStatus) {
            if (status.isSuccess()) {
                return
            } else if (status.isError()) {
                // With ErrorCallStatusHandler, lifting goes through the shared lift path, which
                // also frees error_buf.
                throw errorConverter.lift(status.error_buf)
            } else if (status.isPanic()) {
                // A panic may carry its message in error_buf
                if (status.error_buf.len > 0) {
                    val errorBuf = status.error_buf
                    val message = try {
                        // The panic message is read as UTF-8, and the buffer is freed even if
                        // copying it fails.
                        val bytes = ByteArray(errorBuf.len.toInt())
                        errorBuf.asByteBuffer()!!.get(bytes)
                        String(bytes, Charsets.UTF_8)
                    } finally {
                        RustBufferHelper.freeRustBuffer(errorBuf)
                    }
                    throw InternalException(message)
                } else {
                    throw InternalException("Rust panic")
                }
            } else {
                throw InternalException("Unknown rust call status: ${status.code}")
            }
        }

        @JvmStatic
        suspend fun <F, T> rustFutureCall(
                rustFuture: Long,
                poll: (Long, uniffiRustFutureContinuationCallbackImpl, Long) -> Unit,
                complete: (Long, UniffiRustCallStatus) -> F,
                free: (Long) -> Unit,
                lift: (F) -> T,
                errorConverter: ErrorLifter
        ) : T {

            try {
                do {
                    // Each pass registers the continuation and lets poll resume it with a byte:
                    // zero ends the loop, and any other value polls again.
                    val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                        poll(rustFuture, uniffiRustFutureContinuationCallbackImpl, continuationHandles.insert(continuation))
                    }
                } while (pollResult != 0.toByte())

                val status = UniffiRustCallStatus()
                val result = complete(rustFuture, status)
                checkCallStatus(errorConverter, status)
                // complete runs only after polling reports ready, and its status is checked before
                // lift so an error never reaches the lifter.
                return lift(result)
            } finally {
                free(rustFuture)
            }
        }
    }
}
