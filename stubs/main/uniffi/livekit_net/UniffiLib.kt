// Stand-in for the livekit_uniffi native library, livekit_net component: its entry points as plain
// Kotlin functions on uniffi.livekit_uniffi.NativeLibrary, in place of JNA's Native.register.
// A Rust-side WsConnection here is a loopback: frames sent on it come back from recv.
package uniffi.livekit_net

import java.nio.ByteBuffer
import uniffi.livekit_uniffi.NativeLibrary
import uniffi.livekit_uniffi.RustError
import uniffi.livekit_uniffi.getBytesWithLength
import uniffi.livekit_uniffi.wire
import uniffi.livekit_uniffi.writeBytesWithLength
import ws.connection.CleanerFactory
import ws.connection.ResourceCleaner

object UniffiLib {
    val INSTANCE: UniffiLib get() = this
    val cleaner: ResourceCleaner = CleanerFactory()

    // The foreign vtables, as registered at load.
    var httpClientVTable: UniffiVTableCallbackInterfaceHttpClient? = null
    var wsClientVTable: UniffiVTableCallbackInterfaceWsClient? = null
    var wsConnectionVTable: UniffiVTableCallbackInterfaceWsConnection? = null

    init {
        uniffiCallbackInterfaceHttpClient.register(this)
        uniffiCallbackInterfaceWsClient.register(this)
        uniffiCallbackInterfaceWsConnection.register(this)
    }

    /** A Rust-side connection: frames queue on send and come back from recv. */
    class LoopbackWsConnection {
        val frames = ArrayDeque<ByteArray>()
        var closed = false
    }

    /** Hands out a new Rust-side connection, as the Rust WS client does on connect. */
    fun openLoopbackWsConnection(): Long = NativeLibrary.insert(LoopbackWsConnection())

    // TransportError tags as the bindings read them (ErrorEnumConverter).
    private fun transportError(tag: Int): RustError = RustError(1, wire { writeInt(tag) })

    fun buffer(bytes: ByteArray): RustBuffer.ByValue {
        val rbuf = RustBuffer.ByValue()
        rbuf.data = NativeLibrary.alloc(bytes.size.toLong())
        rbuf.capacity = bytes.size.toLong()
        rbuf.len = bytes.size.toLong()
        rbuf.data!!.write(0L, bytes, 0, bytes.size)
        return rbuf
    }

    /** Reads a buffer handed to Rust, which now owns and frees it. */
    fun take(buf: RustBuffer.ByValue): ByteBuffer {
        val bytes = NativeLibrary.bytes(buf.data, buf.len)
        NativeLibrary.free(buf.data)
        return ByteBuffer.wrap(bytes)
    }

    inline fun <T> call(status: UniffiRustCallStatus, fallback: T, body: () -> T): T =
        try {
            body()
        } catch (e: RustError) {
            status.code = e.code
            status.error_buf = buffer(e.bytes)
            fallback
        }

    fun <T> outcome(future: Long, status: UniffiRustCallStatus, fallback: T): T = call(status, fallback) {
        val outcome = NativeLibrary.complete(future)
        outcome.error?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        outcome.value as T
    }

    fun ffi_livekit_net_rustbuffer_alloc(size: Long, status: UniffiRustCallStatus): RustBuffer.ByValue =
        call(status, RustBuffer.ByValue()) { buffer(ByteArray(size.toInt())) }

    fun ffi_livekit_net_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) { NativeLibrary.free(buf.data) }

    fun ffi_livekit_net_rust_future_poll_rust_buffer(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) =
        NativeLibrary.poll(future) { callback.callback(data, it) }

    fun ffi_livekit_net_rust_future_poll_void(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) =
        NativeLibrary.poll(future) { callback.callback(data, it) }

    fun ffi_livekit_net_rust_future_complete_rust_buffer(future: Long, status: UniffiRustCallStatus): RustBuffer.ByValue =
        outcome<ByteArray?>(future, status, null)?.let { buffer(it) } ?: RustBuffer.ByValue()

    fun ffi_livekit_net_rust_future_complete_void(future: Long, status: UniffiRustCallStatus) {
        outcome<Any?>(future, status, null)
    }

    fun ffi_livekit_net_rust_future_free_rust_buffer(future: Long) = NativeLibrary.freeFuture(future)

    fun ffi_livekit_net_rust_future_free_void(future: Long) = NativeLibrary.freeFuture(future)

    fun uniffi_livekit_net_fn_clone_wsconnection(handle: Long, status: UniffiRustCallStatus): Long =
        call(status, 0L) { NativeLibrary.clone(handle) }

    fun uniffi_livekit_net_fn_free_wsconnection(handle: Long, status: UniffiRustCallStatus) =
        call(status, Unit) { NativeLibrary.remove(handle) }

    // Async methods consume the handle they are given (a clone).
    private fun connection(handle: Long): LoopbackWsConnection =
        NativeLibrary.get<LoopbackWsConnection>(handle).also { NativeLibrary.remove(handle) }

    fun uniffi_livekit_net_fn_method_wsconnection_send(handle: Long, frame: RustBuffer.ByValue): Long {
        val bytes = take(frame).getBytesWithLength()
        return NativeLibrary.future {
            val conn = connection(handle)
            synchronized(conn) {
                if (conn.closed) throw transportError(4)
                conn.frames.addLast(bytes)
            }
            Unit
        }
    }

    /** The next frame; an empty open connection times out (tag 1), a closed one reports tag 4. */
    fun uniffi_livekit_net_fn_method_wsconnection_recv(handle: Long): Long = NativeLibrary.future {
        val conn = connection(handle)
        val frame = synchronized(conn) {
            // An empty open connection fails here at once, where a real connection's recv waits
            // for the next frame to arrive.
            conn.frames.removeFirstOrNull() ?: throw transportError(if (conn.closed) 4 else 1)
        }
        wire { writeBytesWithLength(frame) }
    }

    fun uniffi_livekit_net_fn_method_wsconnection_close(handle: Long): Long = NativeLibrary.future {
        val conn = connection(handle)
        synchronized(conn) { conn.closed = true }
        Unit
    }

    fun uniffi_livekit_net_fn_init_callback_vtable_httpclient(vtable: UniffiVTableCallbackInterfaceHttpClient) {
        httpClientVTable = vtable
    }

    fun uniffi_livekit_net_fn_init_callback_vtable_wsclient(vtable: UniffiVTableCallbackInterfaceWsClient) {
        wsClientVTable = vtable
    }

    fun uniffi_livekit_net_fn_init_callback_vtable_wsconnection(vtable: UniffiVTableCallbackInterfaceWsConnection) {
        wsConnectionVTable = vtable
    }
}
