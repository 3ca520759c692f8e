package io.livekit.uniffi

import com.sun.jna.Structure

/**
 * The VTable for a foreign trait interface.
 *
 * Implementing Rust or another language will populate this interface with pointers to code that can free the
 * foreign instance or increase its reference count, plus the function pointers for every method
 * implemented on the interface.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "remoteClientProtocol", "remoteCapabilities", "remoteIdentities")
open class UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var remoteClientProtocol: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0? = null,
    @JvmField var remoteCapabilities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1? = null,
    @JvmField var remoteIdentities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2? = null,
) : Structure() {
    // Copies every function pointer from [other] into this struct
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate) {
        // The free and clone slots always lead the struct, ahead of the three method pointers.
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        // These three method pointers follow in FieldOrder; adding one means updating the
        // annotation, constructor and this copy.
        remoteClientProtocol = other.remoteClientProtocol
        remoteCapabilities = other.remoteCapabilities
        remoteIdentities = other.remoteIdentities
    }

    /**
     * This subclass is for native calls that take the registry vtable by value; its layout is
     * identical to the base.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        remoteClientProtocol: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0? = null,
        remoteCapabilities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1? = null,
        remoteIdentities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2? = null,
    ) : UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate(uniffiFree, uniffiClone, remoteClientProtocol, remoteCapabilities, remoteIdentities), Structure.ByValue
}
