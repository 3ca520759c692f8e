/*
 * Converts HandleSignalResponseException to and from a buffer, starting with a 4-byte variant tag
 * from 1 to 4. read expects a message string after the tag and builds the matching variant from
 * it. write emits only the tag, and allocationSize reserves just those 4 bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeHandleSignalResponseError : FfiConverterRustBuffer<HandleSignalResponseException> {
    override fun read(buf: ByteBuffer): HandleSignalResponseException {
        
            // For example, tag 2 followed by the string "x" yields EmptyMessage("x"); any tag
            // outside 1 to 4 throws.
            return when(buf.getInt()) {
            1 -> HandleSignalResponseException.Decode(FfiConverterString.read(buf))
            2 -> HandleSignalResponseException.EmptyMessage(FfiConverterString.read(buf))
            3 -> HandleSignalResponseException.UnsupportedType(FfiConverterString.read(buf))
            4 -> HandleSignalResponseException.Internal(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        

    }

    override fun allocationSize(value: HandleSignalResponseException): ULong {
        return 4UL
    }

    override fun write(value: HandleSignalResponseException, buf: ByteBuffer) {
        // These tag numbers must stay in step with the ones read decodes, so a new variant needs a
        // branch in both places.
        when(value) {
            is HandleSignalResponseException.Decode -> {
                buf.putInt(1)
                Unit
            }
            is HandleSignalResponseException.EmptyMessage -> {
                buf.putInt(2)
                Unit
            }
            is HandleSignalResponseException.UnsupportedType -> {
                buf.putInt(3)
                Unit
            }
            is HandleSignalResponseException.Internal -> {
                buf.putInt(4)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
