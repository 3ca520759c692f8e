/*
 * Wraps FfiConverterTypeByteStreamReader so a missing reader can cross the buffer: write puts 0,
 * or 1 plus the reader's own encoding, and read consumes the flag before delegating, leaving the
 * buffer positioned after the value.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterOptionalTypeByteStreamReader: FfiConverterRustBuffer<ByteStreamReader?> {
    override fun read(buf: ByteBuffer): ByteStreamReader? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeByteStreamReader.read(buf)
    }

    override fun allocationSize(value: ByteStreamReader?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeByteStreamReader.allocationSize(value)
        }
    }

    override fun write(value: ByteStreamReader?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeByteStreamReader.write(value, buf)
        }
    }
}
