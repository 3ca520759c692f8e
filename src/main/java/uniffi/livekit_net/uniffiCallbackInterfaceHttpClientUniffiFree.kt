/*
 * Removes the HTTP client registered under the handle when Rust releases it.
 */
package uniffi.livekit_net

internal object `uniffiCallbackInterfaceHttpClient$uniffiFree` : UniffiCallbackInterfaceFree {
    override fun callback(handle: Long) {
        HttpClientRegistry.handleMap.remove(handle)
    }
}
