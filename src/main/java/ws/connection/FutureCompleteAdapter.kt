/*
 * Wraps the native void-future completion call as a function value; both properties call the same
 * native function.
 */
package ws.connection

import uniffi.livekit_net.UniffiLib
import uniffi.livekit_net.UniffiRustCallStatus

object FutureCompleteAdapter {
    val completeVoid: (Long, UniffiRustCallStatus) -> Unit =
        { future, status -> UniffiLib.INSTANCE.ffi_livekit_net_rust_future_complete_void(future, status) }
    val completeVoidAlt: (Long, UniffiRustCallStatus) -> Unit =
        { future, status -> UniffiLib.INSTANCE.ffi_livekit_net_rust_future_complete_void(future, status) }
}
