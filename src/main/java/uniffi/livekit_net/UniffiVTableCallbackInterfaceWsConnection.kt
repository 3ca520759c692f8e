/*
 * Describes a JNA struct of callback pointers through which native code drives the WsConnection
 * callback interface: free and clone slots, then the send, recv and closeConnection methods.
 * UniffiByValue hands the table over by value, and uniffiSetValue copies all five slots from
 * another table, leaving none of the old values behind.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

/**
 * JNA lays out the fields in exactly this order, so it must match the native table; swapping send
 * and recv, for example, would make native code call the wrong method.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "send", "recv", "closeConnection")
@Suppress("NAME_SHADOWING")
open class UniffiVTableCallbackInterfaceWsConnection(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var send: UniffiCallbackInterfaceWsConnectionMethod0? = null,
    @JvmField var recv: UniffiCallbackInterfaceWsConnectionMethod1? = null,
    @JvmField var closeConnection: UniffiCallbackInterfaceWsConnectionMethod2? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceWsConnection) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        send = other.send
        recv = other.recv
        closeConnection = other.closeConnection
    }

    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        send: UniffiCallbackInterfaceWsConnectionMethod0? = null,
        recv: UniffiCallbackInterfaceWsConnectionMethod1? = null,
        closeConnection: UniffiCallbackInterfaceWsConnectionMethod2? = null,
    ) :
        UniffiVTableCallbackInterfaceWsConnection(
            uniffiFree,
            uniffiClone,
            send,
            recv,
            closeConnection,
        ),
        Structure.ByValue
}
