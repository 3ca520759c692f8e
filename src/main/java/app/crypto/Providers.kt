package app.crypto

/**
 * Encrypts data-track payloads; implemented by the host and handed to Rust.
 */
interface PayloadEncryptor {
    /**
     * Failures are reported as api.EncryptionError, the declared error of this method.
     */
    fun encrypt(payload: ByteArray): EncryptedPayload
}

/**
 * Decrypts data-track payloads from [senderIdentity]; implemented by the host and handed to Rust.
 */
interface DecryptionProvider {
    /**
     * Failures are reported as api.StringError, the declared error of this method.
     */
    fun decrypt(payload: EncryptedPayload, senderIdentity: String): ByteArray
}
