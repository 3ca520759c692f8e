/*
 * Encodes EncryptionError, which has a single case, as tag 1. read expects that tag followed by a
 * string message, while write puts only the tag, which is why allocationSize is a flat four bytes.
 */
package uniffi.livekit_datatrack

import api.EncryptionError
import java.nio.ByteBuffer
import uniffi.livekit_net.RustBuffer

public object EncryptionErrorConverter: FfiConverter<EncryptionError> {
    override fun lift(value: RustBuffer.ByValue): EncryptionError = liftFromRustBuffer(value)
    override fun allocationSize(value: EncryptionError) = 4UL
    override fun read(buf: ByteBuffer): EncryptionError {
            // Any tag other than 1 is rejected with a RuntimeException.
            return when(buf.getInt()) {
            1 -> EncryptionError(
                StringConverter.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun write(value: EncryptionError, buf: ByteBuffer) {
            when(value) {
            is EncryptionError -> {
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
