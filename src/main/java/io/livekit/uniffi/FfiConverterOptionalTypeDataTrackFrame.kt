/*
 * Lets a DataTrackFrame be optional in the buffer: the first byte says whether a frame follows,
 * and FfiConverterTypeDataTrackFrame reads, sizes and writes the frame itself.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterOptionalTypeDataTrackFrame: FfiConverterRustBuffer<DataTrackFrame?> {
    override fun read(buf: ByteBuffer): DataTrackFrame? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDataTrackFrame.read(buf)
    }

    override fun allocationSize(value: DataTrackFrame?): ULong {
        if (value == null) {
            // Null needs only the flag byte.
            return 1UL
        } else {
            return 1UL + FfiConverterTypeDataTrackFrame.allocationSize(value)
        }
    }

    override fun write(value: DataTrackFrame?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDataTrackFrame.write(value, buf)
        }
    }
}
