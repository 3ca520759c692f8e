package io.livekit.uniffi

import com.sun.jna.Structure

/**
 * The VTable for a foreign trait interface.
 *
 * Implementing Rust or another language will populate this interface with pointers to code that can free the
 * foreign instance or increase its reference count, plus the function pointers for every method
 * implemented on the interface.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onSignalRequest", "onTrackPublished", "onTrackUnpublished")
open class UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onSignalRequest: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0? = null,
    @JvmField var onTrackPublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1? = null,
    @JvmField var onTrackUnpublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2? = null,
) : Structure() {
    // Copies every function pointer from [other] into this struct
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate) {
        // Slot order here must match FieldOrder; a mismatch would send native callbacks to the
        // wrong method.
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        onSignalRequest = other.onSignalRequest
        // Published and unpublished handlers sit in adjacent slots, so swapping them silently
        // swaps behaviour.
        onTrackPublished = other.onTrackPublished
        onTrackUnpublished = other.onTrackUnpublished
    }

    /**
     * This by-value variant forwards every pointer to the base constructor, keeping the same
     * five-slot layout.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onSignalRequest: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0? = null,
        onTrackPublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1? = null,
        onTrackUnpublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2? = null,
    ) : UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate(uniffiFree, uniffiClone, onSignalRequest, onTrackPublished, onTrackUnpublished), Structure.ByValue
}
