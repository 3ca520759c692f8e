package io.livekit.uniffi

import com.sun.jna.Structure

/**
 * The VTable for a foreign trait interface.
 *
 * Implementing Rust or another language will populate this interface with pointers to code that can free the
 * foreign instance or increase its reference count, plus the function pointers for every method
 * implemented on the interface.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onByteStreamOpened", "onTextStreamOpened", "onStreamClosed")
open class UniffiVTableCallbackInterfaceIncomingDataStreamManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onByteStreamOpened: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod0? = null,
    @JvmField var onTextStreamOpened: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod1? = null,
    @JvmField var onStreamClosed: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod2? = null,
) : Structure() {
    // Copies every function pointer from [other] into this struct
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceIncomingDataStreamManagerDelegate) {
        // Field order in @Structure.FieldOrder decides the native layout, so a new method pointer
        // must be added to the annotation, the constructor and this copy together.
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        // Each method slot is nullable; a null pointer is what native code sees for an unset
        // method.
        onByteStreamOpened = other.onByteStreamOpened
        onTextStreamOpened = other.onTextStreamOpened
        onStreamClosed = other.onStreamClosed
    }

    /**
     * UniffiByValue lets JNA pass or return the vtable by value, while the base class is passed by
     * reference.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onByteStreamOpened: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod0? = null,
        onTextStreamOpened: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod1? = null,
        onStreamClosed: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod2? = null,
    ) : UniffiVTableCallbackInterfaceIncomingDataStreamManagerDelegate(uniffiFree, uniffiClone, onByteStreamOpened, onTextStreamOpened, onStreamClosed),
        Structure.ByValue
}
