/*
 * Lets Rust call into a Kotlin RemoteParticipantRegistryDelegate through a table of callback
 * objects. Each method callback uses the Long handle from Rust to look up the Kotlin object in the
 * handleMap of FfiConverterTypeRemoteParticipantRegistryDelegate, lifts the arguments and calls
 * the object. It then lowers the result into the out-parameter, or, if the call throws, writes an
 * error code and message into the call status instead. uniffiFree and uniffiClone work on entries
 * in that same map, and register passes the whole table to the Rust library.
 */
package io.livekit.uniffi

import com.sun.jna.ptr.IntByReference
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

// Foreign-side implementations of the RemoteParticipantRegistryDelegate callback methods,
// collected into the vtable handed to Rust.
public object uniffiCallbackInterfaceRemoteParticipantRegistryDelegate {
    internal object remoteClientProtocol : UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 {
        /**
         * Rust passes the identity as a serialized string buffer and receives the Int result
         * through uniffiOutReturn rather than as a return value.
         */
        override fun callback(`uniffiHandle`: Long,`identity`: RustBuffer.ByValue,uniffiOutReturn: IntByReference,uniffiCallStatus: UniffiRustCallStatus,) {
            // The handle lookup sits outside the try, so a failure here is not turned into a call
            // status.
            val uniffiObj = FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.`remoteClientProtocol`(FfiConverterString.lift(`identity`))}
            val writeReturn = { value: Int -> uniffiOutReturn.setValue((FfiConverterInt).lower(value)) }
            // The result is written only when makeCall returns. If it throws, uniffiOutReturn is
            // left untouched and only the status fields are set. Only Exception is caught, so
            // other Throwables propagate.
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Any failure is reported to Rust as an unexpected error carrying the stack trace.
                val err = try { e.stackTraceToString() } catch (e: Throwable) { "" }
                uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(err)
            }
        }
    }

    internal object remoteCapabilities : UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 {
        /**
         * Same pattern as remoteClientProtocol, except that the capability list is lowered into a
         * RustBuffer and set into uniffiOutReturn.
         */
        override fun callback(`uniffiHandle`: Long,`identity`: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.`remoteCapabilities`(FfiConverterString.lift(`identity`))}
            val writeReturn = { value: List<ClientCapability> -> uniffiOutReturn.setValue((FfiConverterSequenceTypeClientCapability).lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Any failure is reported to Rust as an unexpected error carrying the stack trace.
                val err = try { e.stackTraceToString() } catch (e: Throwable) { "" }
                uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(err)
            }
        }
    }

    internal object remoteIdentities : UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 {
        /**
         * This callback takes no argument besides the handle, and the identity list is lowered
         * into uniffiOutReturn as a string sequence.
         */
        override fun callback(`uniffiHandle`: Long,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.`remoteIdentities`()}
            val writeReturn = { value: List<String> -> uniffiOutReturn.setValue((FfiConverterSequenceString).lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Any failure is reported to Rust as an unexpected error carrying the stack trace.
                val err = try { e.stackTraceToString() } catch (e: Throwable) { "" }
                uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(err)
            }
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removes the map entry for this handle, so later lookups with it go through handleMap
            // without this object.
            FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            return FfiConverterTypeRemoteParticipantRegistryDelegate.handleMap.clone(handle)
        }
    }

    /**
     * The arguments are positional, so this order pairs free, clone and Method0 to Method2 with
     * the vtable type's slots and must match its field order.
     */
    internal var vtable = UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        remoteClientProtocol,
        remoteCapabilities,
        remoteIdentities,
    )

    // Registers the callback vtable with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Hands the vtable to Rust, and the callbacks above become reachable from Rust only
        // through this call.
        lib.`uniffi_livekit_uniffi_fn_init_callback_vtable_remoteparticipantregistrydelegate`(vtable)
    }
}
