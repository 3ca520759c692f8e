/*
 * On invoke, lifts the held FFI buffer into a byte array and returns the encryptor's result for
 * it.
 */
package app.crypto

import uniffi.livekit_common.FfiConverterByteArray
import uniffi.livekit_net.RustBuffer

internal class EncryptTask(
    private val encryptor: PayloadEncryptor,
    private val value: RustBuffer.ByValue,
) : () -> EncryptedPayload {
    override fun invoke(): EncryptedPayload =
        encryptor.encrypt(FfiConverterByteArray.lift(value))
}
