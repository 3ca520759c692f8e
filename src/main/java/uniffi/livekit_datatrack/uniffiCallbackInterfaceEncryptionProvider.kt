/*
 * Lets native code call a Kotlin EncryptionProvider through a vtable holding free, clone and
 * encrypt callbacks, installed with register. Every callback resolves its handle against
 * EncryptionProviderHandleConverter.handleMap. encrypt runs EncryptInvoker on the looked-up
 * provider and payload and passes the result to writeReturn. An EncryptionError from that call is
 * reported with status code 1, and any other exception with code 2.
 */
package uniffi.livekit_datatrack

import api.EncryptInvoker
import api.EncryptionError
import errors.InternalException
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

internal object uniffiCallbackInterfaceEncryptionProvider {
    internal object encrypt : UniffiCallbackInterfaceEncryptionProviderMethod0 {
        override fun callback(`handle`: Long, `payload`: uniffi.livekit_net.RustBuffer.ByValue, `uniffiOutReturn`: RustBuffer, uniffiCallStatus: UniffiRustCallStatus){
            // An unknown handle fails here, before the try, so it surfaces as a thrown
            // InternalException and not through uniffiCallStatus.
            val uniffiObj = EncryptionProviderHandleConverter.handleMap.map[`handle`] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
            val makeCall = EncryptInvoker(uniffiObj, `payload`)
            val writeReturn = RustBufferSetter(uniffiOutReturn)

            try {
                writeReturn.invoke(makeCall.invoke())
            } catch (e: Exception) {
                // Only EncryptionError counts as an expected failure; its lowered form goes into
                // error_buf so the native side can decode it.
                if (e is EncryptionError) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = EncryptionErrorConverter.lower(e)
                } else {
                    var message = ""
                    try {
                        message = e.stackTraceToString()
                    } catch (ignored: Throwable) {
                        // keep the empty message
                    }
                    uniffiCallStatus.code = 2
                    // Malformed input is set to REPORT, and the encoded bytes are copied into a
                    // native buffer allocated at their exact length, so a 2-byte message yields a
                    // 2-byte buffer.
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
            val handleMap = EncryptionProviderHandleConverter.handleMap
            // Cloning reinserts the existing object and returns the handle insert gives, leaving
            // the original entry in place.
            val obj = handleMap.map[`handle`] ?: throw InternalException("UniffiHandleMap.clone: Invalid handle")
            return handleMap.insert(obj)
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(`handle`: Long) {
            EncryptionProviderHandleConverter.handleMap.remove(`handle`)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceEncryptionProvider.UniffiByValue(
        uniffiFree,
        uniffiClone,
        encrypt,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_datatrack_fn_init_callback_vtable_encryptionprovider(vtable)
    }
}
