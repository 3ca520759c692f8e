/*
 * Lets Rust duplicate a registered WebSocket client handle, returning the new handle from the
 * registry.
 */
package uniffi.livekit_net

internal object `uniffiCallbackInterfaceWsClient$uniffiClone` : UniffiCallbackInterfaceClone {
    override fun callback(handle: Long): Long {
        return WsClientRegistry.handleMap.clone(handle)
    }
}
