/*
 * Describes a JNA struct of callback pointers through which native code reaches the WsClient
 * callback interface: free and clone slots, then the connect method. UniffiByValue hands the table
 * over by value, and uniffiSetValue copies every slot from another table.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

/**
 * JNA lays out the fields in exactly this order, so it must match the native table and reordering
 * breaks every slot after the change.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "connect")
@Suppress("NAME_SHADOWING")
open class UniffiVTableCallbackInterfaceWsClient(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var connect: UniffiCallbackInterfaceWsClientMethod0? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceWsClient) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        connect = other.connect
    }

    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        connect: UniffiCallbackInterfaceWsClientMethod0? = null,
    ) :
        UniffiVTableCallbackInterfaceWsClient(
            uniffiFree,
            uniffiClone,
            connect,
        ),
        Structure.ByValue
}
