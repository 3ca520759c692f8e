/*
 * Lets Rust code call a Kotlin OutgoingDataStreamManagerDelegate, which is stored in a shared
 * handle map and looked up by a numeric handle. Rust calls onPacketsAvailable through the vtable.
 * The Kotlin method then runs in a coroutine, and its result or error is sent back through the
 * completion callback together with the caller's callback data. The free and clone entries manage
 * the delegate's entries in that same map, and register must run before Rust can reach any of
 * them.
 */
package io.livekit.uniffi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus
import uniffi.livekit_net.UniffiForeignFutureResultVoid

@Suppress("UNUSED_EXPRESSION", "UNUSED_ANONYMOUS_PARAMETER")
internal object uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate {
    internal object onPacketsAvailable : UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `packets`: RustBuffer.ByValue,
            `uniffiFutureCallback`: UniffiForeignFutureCompleteVoid,
            `uniffiCallbackData`: Long,
            `uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct,
        ) {
            // The delegate is looked up on the calling thread before the coroutine starts, but the
            // packets are only converted later, inside makeCall.
            val uniffiObj = FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.get(uniffiHandle)
            val makeCall = suspend {
                uniffiObj.`onPacketsAvailable`(
                    FfiConverterSequenceTypeBytes.lift(packets),
                )
            }

            // On success, a newly built call status is sent back; write() copies the struct's
            // fields into native memory before Rust reads them.
            val handleSuccess = { _: Unit ->
                val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(
                    callStatus = UniffiRustCallStatus.ByValue()
                )
                uniffiResult.write()
                uniffiFutureCallback.callback(uniffiCallbackData, uniffiResult)
            }

            val handleError = { errorBuf: UniffiRustCallStatus.ByValue ->
                uniffiFutureCallback.callback(uniffiCallbackData, UniffiForeignFutureResultVoid.UniffiByValue(errorBuf))
            }

            // The callback returns at once while this job runs on GlobalScope's default
            // dispatcher, with no lifecycle tied to it.
            val job = GlobalScope.launch {
                try {
                    // Call the method and handle the result
                    makeCall()
                } catch (e: kotlin.Exception) {
                    // Only PacketDeliveryException is lowered as a typed error for Rust to
                    // rebuild; any other exception, including a failed packet lift, is sent back
                    // as its toString text.
                    if (e is PacketDeliveryException) {
                        // Catch and handle error
                        handleError(UniffiRustCallStatus.create(
                            UNIFFI_CALL_ERROR,
                            FfiConverterTypePacketDeliveryError.lower(e)
                        ))
                    } else {
                        handleError(UniffiRustCallStatus.create(
                            UNIFFI_CALL_UNEXPECTED_ERROR,
                            FfiConverterString.lower(e.toString()),
                        ))
                    }
                    // Make sure to return without calling handleSuccess
                    return@launch
                }

                // Call handleSuccess if no exception occurs
                handleSuccess(Unit)
            }

            // Register the running job so the foreign side can drop it
            val foreignFuture = uniffiForeignFutureHandleMap.insert(job)
            // This writes the job's handle and the drop callback through the out parameter.
            uniffiOutDroppedCallback.uniffiSetValue(
                UniffiForeignFutureDroppedCallbackStruct(
                    foreignFuture,
                    uniffiForeignFutureDroppedCallbackImpl,
                )
            )
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Rust is releasing its reference, so the map entry for this handle is removed.
            FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        /**
         * This returns a second handle to the same delegate, taken from the map.
         */
        @Throws(InternalException::class)override fun callback(handle: Long): Long {
            return FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.clone(handle)
        }
    }

    /**
     * The arguments are positional: free, clone, then the method.
     */
    internal var vtable = UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onPacketsAvailable,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // This hands the vtable to the native library.
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_outgoingdatastreammanagerdelegate(vtable)
    }
}
