/*
 * Encodes StringError as the single tag 1. read then takes a string message after it, while write
 * puts only the tag, matching the flat four-byte allocationSize.
 */
package uniffi.livekit_datatrack

import api.StringError
import java.nio.ByteBuffer
import uniffi.livekit_net.RustBuffer

public object StringErrorConverter: FfiConverter<StringError> {
    override fun lift(value: RustBuffer.ByValue): StringError = liftFromRustBuffer(value)
    override fun allocationSize(value: StringError) = 4UL
    override fun read(buf: ByteBuffer): StringError {
            // Any other tag throws a RuntimeException rather than guessing a case.
            return when(buf.getInt()) {
            1 -> StringError(
                StringConverter.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun write(value: StringError, buf: ByteBuffer) {
            when(value) {
            is StringError -> {
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
