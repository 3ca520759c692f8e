/*
 * Serializes an optional ClosedStream as a presence byte followed, when non-null, by
 * FfiConverterTypeClosedStream's encoding, and read, write and allocationSize all agree on that
 * one-byte prefix.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterOptionalTypeClosedStream: FfiConverterRustBuffer<ClosedStream?> {
    override fun read(buf: ByteBuffer): ClosedStream? {
        // Only a zero flag yields null, and the flag byte is consumed either way.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeClosedStream.read(buf)
    }

    override fun allocationSize(value: ClosedStream?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeClosedStream.allocationSize(value)
        }
    }

    override fun write(value: ClosedStream?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeClosedStream.write(value, buf)
        }
    }
}
