/*
 * Describes a JNA struct of callback pointers through which native code reaches the HttpClient
 * callback interface: free and clone slots, then the request method. UniffiByValue hands the table
 * over by value, and uniffiSetValue copies every slot from another table.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

/**
 * JNA lays out the fields in exactly this order, so it must match the native table and reordering
 * breaks every slot after the change.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "request")
@Suppress("NAME_SHADOWING")
open class UniffiVTableCallbackInterfaceHttpClient(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var request: UniffiCallbackInterfaceHttpClientMethod0? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceHttpClient) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        request = other.request
    }

    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        request: UniffiCallbackInterfaceHttpClientMethod0? = null,
    ) :
        UniffiVTableCallbackInterfaceHttpClient(
            uniffiFree,
            uniffiClone,
            request,
        ),
        Structure.ByValue
}
