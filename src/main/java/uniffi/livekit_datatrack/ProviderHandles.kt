/*
 * Wraps encryption and decryption providers that live on the Rust side, so Kotlin can call them
 * through the api interfaces. Each call lowers its arguments and passes the stored handle and a
 * new call status to the native method. It then checks the status with a handler for that
 * direction and lifts the returned buffer.
 */
package uniffi.livekit_datatrack

import api.DecryptionProvider
import api.EncryptedData
import api.EncryptionProvider
import uniffi.livekit_net.UniffiRustCallStatus

/** An encryption provider held by Rust, called through its handle. */
class EncryptionProviderHandle(private val handle: Long) : EncryptionProvider {
    /**
     * Exposes the raw handle that every call on this wrapper passes to Rust.
     */
    fun handle(): Long = handle

    override fun encrypt(payload: ByteArray): EncryptedData {
        val status = UniffiRustCallStatus()
        // The payload is lowered with the shared byte-array converter before crossing.
        val value = UniffiLib.uniffi_livekit_datatrack_fn_method_encryptionprovider_encrypt(handle, Uint8ArrayConverter.lower(payload), status)
        RustCallChecker.checkCallStatus(EncryptionErrorHandler, status)
        return EncryptedDataConverter.lift(value)
    }
}

/** A decryption provider held by Rust, called through its handle. */
class DecryptionProviderHandle(private val handle: Long) : DecryptionProvider {
    fun handle(): Long = handle

    override fun decrypt(payload: EncryptedData, senderIdentity: String): ByteArray {
        val status = UniffiRustCallStatus()
        val value = UniffiLib.uniffi_livekit_datatrack_fn_method_decryptionprovider_decrypt(
            handle, EncryptedDataConverter.lower(payload), StringConverter.lower(senderIdentity), status)
        RustCallChecker.checkCallStatus(DecryptionErrorHandler, status)
        return Uint8ArrayConverter.lift(value)
    }
}

/**
 * Turns an encryption error buffer into api.EncryptionError through EncryptionErrorConverter.
 */
internal object EncryptionErrorHandler : UniffiRustCallStatusErrorHandler<api.EncryptionError> {
    override fun lift(error_buf: uniffi.livekit_net.RustBuffer.ByValue) = EncryptionErrorConverter.lift(error_buf)
}

/**
 * Decryption errors are lifted as api.StringError, not as a decryption-specific type.
 */
internal object DecryptionErrorHandler : UniffiRustCallStatusErrorHandler<api.StringError> {
    override fun lift(error_buf: uniffi.livekit_net.RustBuffer.ByValue) = StringErrorConverter.lift(error_buf)
}
