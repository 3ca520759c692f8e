/*
 * Lets the Rust side call into a Kotlin RemoteDataTrackManagerDelegate that it knows only by a
 * Long handle. Each method entry looks the handle up in the converter's handle map, lifts the raw
 * FFI arguments into Kotlin types and runs the delegate method through uniffiTraitInterfaceCall.
 * The free and clone entries remove or duplicate handles in that same map. All five entries are
 * bundled into one vtable, which register passes to the native library.
 */
package io.livekit.uniffi

import com.sun.jna.Pointer
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

@Suppress("INTERFACE_IS_ALREADY_A_FUNCTIONAL_INTERFACE")
public object uniffiCallbackInterfaceRemoteDataTrackManagerDelegate {
    internal object onSignalRequest : UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 {
        override fun callback(`uniffiHandle`: Long,`request`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            @Suppress("NAME_SHADOWING") val uniffiObj = FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            // The delegate call is wrapped in a lambda so uniffiTraitInterfaceCall runs it itself
            // and reports its outcome through uniffiCallStatus.
            val makeCall = { ->
                 uniffiObj.`onSignalRequest`(FfiConverterByteArray.lift(`request`),)
            }
            // The delegate methods return Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }
    internal object onTrackPublished : UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 {
        override fun callback(`uniffiHandle`: Long,`track`: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            @Suppress("NAME_SHADOWING") val uniffiObj = FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            // The track arrives as a Long and is lifted to a RemoteDataTrack before the delegate
            // sees it.
            val makeCall = { ->
                 uniffiObj.`onTrackPublished`(FfiConverterTypeRemoteDataTrack.lift(`track`),)
            }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }
    internal object onTrackUnpublished : UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 {
        override fun callback(`uniffiHandle`: Long,`sid`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            @Suppress("NAME_SHADOWING") val uniffiObj = FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            val makeCall = { ->
                 uniffiObj.`onTrackUnpublished`(FfiConverterString.lift(`sid`),)
            }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Rust calls this when it drops a handle; once the handle is removed, it can no longer
            // be used to reach the delegate.
            FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // Gives Rust a second handle to the same delegate object, and each handle is freed
            // separately through uniffiFree.
            return FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.clone(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onSignalRequest,
        onTrackPublished,
        onTrackUnpublished,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Until this runs, Rust has no vtable through which to call any of these entries.
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_remotedatatrackmanagerdelegate(vtable)
    }
}
