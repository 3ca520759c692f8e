/*
 * Lets Rust duplicate a registered WebSocket connection handle, returning the new handle from the
 * registry.
 */
package uniffi.livekit_net

internal object `uniffiCallbackInterfaceWsConnection$uniffiClone` : UniffiCallbackInterfaceClone {
    override fun callback(handle: Long): Long {
        return WsConnectionRegistry.handleMap.clone(handle)
    }
}
