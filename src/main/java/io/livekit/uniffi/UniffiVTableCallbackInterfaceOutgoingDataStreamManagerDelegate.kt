package io.livekit.uniffi

import com.sun.jna.Structure

/**
 * The VTable for a foreign trait interface.
 *
 * Implementing Rust or another language will populate this interface with pointers to code that can free the
 * foreign instance or increase its reference count, plus the function pointers for every method
 * implemented on the interface.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onPacketsAvailable")
open class UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onPacketsAvailable: UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0? = null,
) : Structure() {
    // Copies every function pointer from [other] into this struct
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate) {
        // Copying field by field keeps this struct's native memory in place while updating every
        // pointer it holds.
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        // The only method slot follows free and clone, so the struct holds exactly three pointers
        // in this order.
        onPacketsAvailable = other.onPacketsAvailable
    }

    /**
     * Use this subclass where a native signature takes the vtable struct by value instead of by
     * pointer.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onPacketsAvailable: UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0? = null,
    ) : UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate(uniffiFree, uniffiClone, onPacketsAvailable), Structure.ByValue
}
