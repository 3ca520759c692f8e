/*
 * Lets Rust duplicate a registered HTTP client handle, returning the new handle from the registry.
 */
package uniffi.livekit_net

internal object `uniffiCallbackInterfaceHttpClient$uniffiClone` : UniffiCallbackInterfaceClone {
    override fun callback(handle: Long): Long {
        return HttpClientRegistry.handleMap.clone(handle)
    }
}
