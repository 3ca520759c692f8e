/*
 * Removes the WebSocket connection registered under the handle when Rust releases it.
 */
package uniffi.livekit_net

internal object `uniffiCallbackInterfaceWsConnection$uniffiFree` : UniffiCallbackInterfaceFree {
    override fun callback(handle: Long) {
        WsConnectionRegistry.handleMap.remove(handle)
    }
}
