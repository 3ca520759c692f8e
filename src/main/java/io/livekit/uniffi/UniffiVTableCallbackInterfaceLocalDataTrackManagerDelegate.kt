package io.livekit.uniffi

import com.sun.jna.Structure

/**
 * The VTable for a foreign trait interface.
 *
 * Implementing Rust or another language will populate this interface with pointers to code that can free the
 * foreign instance or increase its reference count, plus the function pointers for every method
 * implemented on the interface.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onSignalRequest", "onPacketsAvailable")
open class UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onSignalRequest: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0? = null,
    @JvmField var onPacketsAvailable: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1? = null,
) : Structure() {
    // Copies every function pointer from [other] into this struct
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate) {
        // Free and clone come first, matching the FieldOrder; native code indexes slots by
        // position, not by name.
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        // Keep these assignments in step with FieldOrder when methods are added or reordered, or
        // native calls reach the wrong function.
        onSignalRequest = other.onSignalRequest
        onPacketsAvailable = other.onPacketsAvailable
    }

    /**
     * The by-value variant shares the same layout and only changes how JNA marshals it across the
     * call.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onSignalRequest: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0? = null,
        onPacketsAvailable: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1? = null,
    ) : UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate(uniffiFree, uniffiClone, onSignalRequest, onPacketsAvailable),
        Structure.ByValue
}
