/*
 * Lets native code call a Kotlin DecryptionProvider through a vtable of three callbacks, passed as
 * free, clone and decrypt and installed by register. Each callback finds its object by handle in
 * DecryptionProviderHandleConverter.handleMap, so objects must be registered there before the
 * native side uses their handles. decrypt runs the provider, writes the returned bytes into the
 * out buffer, and reports exceptions from that call through the status.
 */
package uniffi.livekit_datatrack

import api.StringError
import errors.InternalException
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

internal object uniffiCallbackInterfaceDecryptionProvider {
    internal object decrypt : UniffiCallbackInterfaceDecryptionProviderMethod0 {
        override fun callback(`handle`: Long, `payload`: RustBuffer.ByValue, `senderIdentity`: RustBuffer.ByValue, `uniffiOutReturn`: uniffi.livekit_net.RustBuffer, uniffiCallStatus: UniffiRustCallStatus){
            // The lookup sits outside the try, so an unknown handle throws InternalException
            // instead of setting the status.
            val uniffiObj = DecryptionProviderHandleConverter.handleMap.map[`handle`] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
            val makeCall = DecryptInvoker(uniffiObj, `payload`, `senderIdentity`)
            val writeReturn = SetOutputAction(`uniffiOutReturn`)

            try {
                writeReturn.invoke(makeCall.invoke())
            } catch (e: Exception) {
                if (e is StringError) {
                    // Code 1 marks an expected StringError, lowered into error_buf; any other
                    // exception takes code 2 below.
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = StringErrorConverter.lower(e)
                } else {
                    var message = ""
                    try {
                        message = e.stackTraceToString()
                    } catch (ignored: Throwable) {
                        // keep the empty message
                    }
                    uniffiCallStatus.code = 2
                    // The stack trace, or an empty string if building it failed, is encoded as
                    // UTF-8 into a native buffer sized to exactly that many bytes; a 300-byte
                    // trace gets a 300-byte buffer.
                    val encoded = Charsets.UTF_8.newEncoder().run {
                        onMalformedInput(CodingErrorAction.REPORT)
                        encode(CharBuffer.wrap(message))
                    }
                    val rbuf = RustBuffer.alloc(encoded.limit().toULong())
                    rbuf.asByteBuffer()!!.put(encoded)
                    uniffiCallStatus.error_buf = rbuf
                }
            }
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(`handle`: Long): Long {
            val handleMap = DecryptionProviderHandleConverter.handleMap
            // The same object is inserted again, and the handle that insert returns is handed
            // back, so each handle can be freed separately.
            val obj = handleMap.map[`handle`] ?: throw InternalException("UniffiHandleMap.clone: Invalid handle")
            return handleMap.insert(obj)
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(`handle`: Long) {
            DecryptionProviderHandleConverter.handleMap.remove(`handle`)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceDecryptionProvider.UniffiByValue(
        uniffiFree,
        uniffiClone,
        decrypt,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_datatrack_fn_init_callback_vtable_decryptionprovider(vtable)
    }
}
