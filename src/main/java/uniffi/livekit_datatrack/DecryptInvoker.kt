package uniffi.livekit_datatrack

import api.DecryptionProvider
import uniffi.livekit_net.RustBuffer

/*
 * Wraps a decrypt call: lifts the arguments, then calls the decryption provider.
 */
internal class DecryptInvoker(
    val `decryptor`: DecryptionProvider,
    val `payload`: RustBuffer.ByValue, 
    val `senderIdentity`: RustBuffer.ByValue, 
): () -> ByteArray {
    /**
     * The payload is lifted as EncryptedData; the sender identity is decoded as UTF-8 text.
     */
    override fun invoke(): ByteArray {
        return decryptor.decrypt(`payload`.let { EncryptedDataConverter.lift(it) }, `senderIdentity`.let { 
            try {
                // Copy the buffer contents into a ByteArray
                val bytes = ByteArray(it.len.toInt())
                it.asByteBuffer()!!.get(bytes)
                // Convert ByteArray to String, assuming UTF-8 encoding
                String(bytes, Charsets.UTF_8)
            } finally {
                // The identity buffer is freed even when copying or decoding throws.
                RustBuffer.free(it)
            }
         })
    }
}
