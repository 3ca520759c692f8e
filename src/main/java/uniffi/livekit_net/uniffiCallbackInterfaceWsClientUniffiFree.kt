/*
 * Removes the WebSocket client registered under the handle when Rust releases it.
 */
package uniffi.livekit_net

internal object `uniffiCallbackInterfaceWsClient$uniffiFree` : UniffiCallbackInterfaceFree {
    override fun callback(handle: Long) {
        WsClientRegistry.handleMap.remove(handle)
    }
}
