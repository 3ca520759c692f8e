/*
 * Wraps the native future-poll calls as function values that RustCallHelper.rustFutureCall uses to
 * poll a future handle. Each lambda forwards the future handle, a continuation callback and a Long
 * of callback data to the native function without change. Three properties poll RustBuffer futures
 * and two poll void futures.
 */
package ws.connection

import uniffi.livekit_net.UniffiLib
import uniffi.livekit_net.UniffiRustFutureContinuationCallback

object FuturePollAdapter {
    val pollRustBuffer: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit =
        { future, callback, data ->
            UniffiLib.INSTANCE.ffi_livekit_net_rust_future_poll_rust_buffer(future, callback, data)
        }
    val pollRustBufferAlt: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit =
        { future, callback, data ->
            UniffiLib.INSTANCE.ffi_livekit_net_rust_future_poll_rust_buffer(future, callback, data)
        }
    /**
     * closeCoroutine passes this one; recvBlock uses pollRustBufferRecv.
     */
    val pollVoid: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit =
        { future, callback, data ->
            UniffiLib.INSTANCE.ffi_livekit_net_rust_future_poll_void(future, callback, data)
        }
    val pollRustBufferRecv: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit =
        { future, callback, data ->
            UniffiLib.INSTANCE.ffi_livekit_net_rust_future_poll_rust_buffer(future, callback, data)
        }
    val pollVoidRecv: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit =
        { future, callback, data ->
            UniffiLib.INSTANCE.ffi_livekit_net_rust_future_poll_void(future, callback, data)
        }
}
