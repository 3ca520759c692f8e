/*
 * Lets native code call a Kotlin incoming data stream manager delegate through a table of function
 * objects: one per delegate method, plus free and clone. Native code holds only a Long handle.
 * Each entry uses that handle to look up the Kotlin object in the shared handleMap of
 * FfiConverterTypeIncomingDataStreamManagerDelegate, converts the native arguments with lift, and
 * calls the matching method. Failures go back by filling in the call status instead of throwing
 * across the boundary. register hands the table to the library, and native code cannot reach any
 * entry before that.
 */
package io.livekit.uniffi

import com.sun.jna.Pointer

import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

object uniffiCallbackInterfaceIncomingDataStreamManagerDelegate {
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        /**
         * Runs when native code releases a handle, so the map entry for that handle is dropped.
         */
        override fun callback(handle: Long) {
            FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            // Gives native code a second handle to the same delegate, so each copy can later be
            // released on its own through uniffiFree.
            return FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.clone(handle)
        }
    }

    internal object onByteStreamOpened: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod0 {
        override fun callback(uniffiHandle: Long, reader: Long, identity: RustBuffer.ByValue,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            // The lookup sits outside the try, so only exceptions thrown while lifting arguments
            // or inside the delegate method are turned into a call status.
            val uniffiObj = FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.get(uniffiHandle)
            try {
                // reader arrives as a raw Long handle and identity as a native string buffer, and
                // both are converted to Kotlin values before the call.
                uniffiObj.onByteStreamOpened(FfiConverterTypeByteStreamReader.lift(reader), FfiConverterString.lift(identity))
            }  catch (e: Exception) {
                // Fall back to an empty message if the exception can't be described
                val message = try {
                    e.stackTraceToString()
                } catch (e1: Throwable) {
                    ""
                }
                // Only Exception subclasses reach here, and the full stack trace text is lowered
                // into error_buf for the native caller to read.
                uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(message)
            }
        }
    }


    internal object onTextStreamOpened: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod1 {
        override fun callback(uniffiHandle: Long, reader: Long, identity: RustBuffer.ByValue,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.get(uniffiHandle)
            try {
                uniffiObj.onTextStreamOpened(FfiConverterTypeTextStreamReader.lift(reader), FfiConverterString.lift(identity))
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


    internal object onStreamClosed: UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod2 {
        override fun callback(uniffiHandle: Long, streamId: RustBuffer.ByValue, identity: RustBuffer.ByValue,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.get(uniffiHandle)
            try {
                // Both the stream id and the identity arrive as native string buffers.
                uniffiObj.onStreamClosed(FfiConverterString.lift(streamId), FfiConverterString.lift(identity))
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
     * The argument order must match the vtable struct: free, clone, then Method0, Method1 and
     * Method2.
     */
    internal var vtable = UniffiVTableCallbackInterfaceIncomingDataStreamManagerDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onByteStreamOpened,
        onTextStreamOpened,
        onStreamClosed,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_incomingdatastreammanagerdelegate(vtable)
    }
}
