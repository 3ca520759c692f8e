package uniffi.livekit_net

import ws.connection.Header
import ws.connection.HttpMethod
import ws.connection.HttpResponse
import ws.connection.WsConnectResult
import ws.connection.WsConnection

/**
 * Opens WebSocket connections for Rust; implemented by the host and handed to Rust.
 */
public interface WsClient {
    suspend fun connect(url: String, headers: List<Header>, timeoutMs: ULong): WsConnectResult
}

/**
 * Makes HTTP requests for Rust; implemented by the host and handed to Rust. The response is a
 * [HttpResponse] (status, headers, body).
 */
public interface HttpClient {
    suspend fun request(method: HttpMethod, url: String, headers: List<Header>, body: ByteArray): HttpResponse
}

internal object HttpClientRegistry {
    /**
     * Each interface has its own map, so handles of different types never share one.
     */
    val handleMap = handles.HandleMap<HttpClient>()
}

internal object WsClientRegistry {
    val handleMap = handles.HandleMap<WsClient>()
}

internal object WsConnectionRegistry {
    val handleMap = handles.HandleMap<WsConnection>()
}

/**
 * A connection crosses as a handle: even = Rust-backed ([WsConnectionHandle]), odd = a Kotlin
 * connection in [handleMap], which Rust's handle owns.
 */
public object FfiConverterTypeWsConnectionHandle {
    /**
     * This is the same map as WsConnectionRegistry's, so entries put in under either name are seen
     * by both.
     */
    internal val handleMap = WsConnectionRegistry.handleMap

    /**
     * Lifting an odd handle removes its entry, so the same connection cannot be lifted twice.
     */
    fun lift(value: Long): WsConnection =
        if ((value and 1L) == 0L) WsConnectionHandle(value) else handleMap.remove(value)

    /**
     * A handle crosses as 8 bytes read at the buffer's position.
     */
    fun read(buf: java.nio.ByteBuffer): WsConnection = lift(buf.getLong())
}

internal object uniffiCallbackInterfaceHttpClient {
    /**
     * The entries must follow the native struct order: free, clone, then request.
     */
    internal var vtable = UniffiVTableCallbackInterfaceHttpClient.UniffiByValue(
        `uniffiCallbackInterfaceHttpClient$uniffiFree`,
        `uniffiCallbackInterfaceHttpClient$uniffiClone`,
        `uniffiCallbackInterfaceHttpClient$request`,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Hands the vtable to Rust; Rust calls into an HttpClient only through this table.
        lib.uniffi_livekit_net_fn_init_callback_vtable_httpclient(vtable)
    }
}

internal object uniffiCallbackInterfaceWsClient {
    internal var vtable = UniffiVTableCallbackInterfaceWsClient.UniffiByValue(
        `uniffiCallbackInterfaceWsClient$uniffiFree`,
        `uniffiCallbackInterfaceWsClient$uniffiClone`,
        `uniffiCallbackInterfaceWsClient$connect`,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_net_fn_init_callback_vtable_wsclient(vtable)
    }
}

internal object uniffiCallbackInterfaceWsConnection {
    /**
     * Methods follow free and clone in the order send, recv, closeConnection, which must match the
     * native struct.
     */
    internal var vtable = UniffiVTableCallbackInterfaceWsConnection.UniffiByValue(
        `uniffiCallbackInterfaceWsConnection$uniffiFree`,
        `uniffiCallbackInterfaceWsConnection$uniffiClone`,
        `uniffiCallbackInterfaceWsConnection$send`,
        `uniffiCallbackInterfaceWsConnection$recv`,
        `uniffiCallbackInterfaceWsConnection$closeConnection`,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_net_fn_init_callback_vtable_wsconnection(vtable)
    }
}
