/*
 * Wraps native future-free calls as function values that are passed to
 * RustCallHelper.rustFutureCall. Each RustBuffer or void variant calls one native free function.
 */
package ws.connection

import uniffi.livekit_net.UniffiLib

object FutureFreeAdapter {
    val freeRustBuffer: (Long) -> Unit =
        { future -> UniffiLib.INSTANCE.ffi_livekit_net_rust_future_free_rust_buffer(future) }
    val freeRustBufferAlt: (Long) -> Unit =
        { future -> UniffiLib.INSTANCE.ffi_livekit_net_rust_future_free_rust_buffer(future) }
    val freeVoid: (Long) -> Unit =
        { future -> UniffiLib.INSTANCE.ffi_livekit_net_rust_future_free_void(future) }
    /**
     * Fills the value-conversion slot for void futures, where there is nothing to convert;
     * ignoreUnitRecv is identical.
     */
    val ignoreUnit: (Unit) -> Unit = { }
    val freeRustBufferRecv: (Long) -> Unit =
        { future -> UniffiLib.INSTANCE.ffi_livekit_net_rust_future_free_rust_buffer(future) }
    val freeVoidRecv: (Long) -> Unit =
        { future -> UniffiLib.INSTANCE.ffi_livekit_net_rust_future_free_void(future) }
    val ignoreUnitRecv: (Unit) -> Unit = { }
}
