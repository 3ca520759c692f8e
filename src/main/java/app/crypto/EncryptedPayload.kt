/*
 * Groups payload bytes, IV and key index; equals compares the arrays by reference.
 */
package app.crypto

data class EncryptedPayload(
    val payload: ByteArray,
    val iv: ByteArray,
    val keyIndex: UByte,
)
