/*
 * Exposes a Kotlin local data track manager delegate to native code as a table of callbacks, using
 * the same handle scheme. Each entry resolves its Long handle through
 * FfiConverterTypeLocalDataTrackManagerDelegate.handleMap, lifts the native arguments and forwards
 * them, while free and clone manage handle lifetimes. An exception from the delegate becomes an
 * UNIFFI_CALL_UNEXPECTED_ERROR status that carries the stack trace text.
 */
package io.livekit.uniffi

import com.sun.jna.Pointer

import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

object uniffiCallbackInterfaceLocalDataTrackManagerDelegate {
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            return FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.clone(handle)
        }
    }

    internal object onPacketsAvailable: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1 {
        override fun callback(uniffiHandle: Long, packets: RustBuffer.ByValue,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            try {
                // packets arrives as one native buffer and is lifted into a sequence of byte
                // arrays before the delegate sees it.
                uniffiObj.onPacketsAvailable(FfiConverterSequenceTypeBytes.lift(packets))
            }  catch (e: Exception) {
                // Fall back to an empty message if the exception can't be described
                val message = try {
                    e.stackTraceToString()
                } catch (e1: Throwable) {
                    ""
                }
                uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(message)
            }
        }
    }


    internal object onSignalRequest: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0 {
        override fun callback(uniffiHandle: Long, request: RustBuffer.ByValue,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            try {
                // request arrives as one buffer and is lifted as a single byte array.
                uniffiObj.onSignalRequest(FfiConverterByteArray.lift(request))
            }  catch (e: Exception) {
                // Fall back to an empty message if the exception can't be described
                val message = try {
                    e.stackTraceToString()
                } catch (e1: Throwable) {
                    ""
                }
                uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(message)
            }
        }
    }


    /**
     * onSignalRequest is Method0 and onPacketsAvailable is Method1, so they are passed in that
     * order even though they are declared the other way round. Swapping them would send each
     * native call to the wrong method.
     */
    internal var vtable = UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onSignalRequest,
        onPacketsAvailable,
    )

    /**
     * Native code has no table to call through until this runs, so it must come before any
     * callback of this type is invoked.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_localdatatrackmanagerdelegate(vtable)
    }
}
