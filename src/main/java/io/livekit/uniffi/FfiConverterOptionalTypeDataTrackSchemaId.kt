/*
 * Adds a one-byte presence flag in front of FfiConverterTypeDataTrackSchemaId's encoding so a
 * schema id can be absent, and read must see the same flag that write emitted before the id bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterOptionalTypeDataTrackSchemaId: FfiConverterRustBuffer<DataTrackSchemaId?> {
    override fun read(buf: ByteBuffer): DataTrackSchemaId? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDataTrackSchemaId.read(buf)
    }

    override fun allocationSize(value: DataTrackSchemaId?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The extra byte is the flag.
            return 1UL + FfiConverterTypeDataTrackSchemaId.allocationSize(value)
        }
    }

    override fun write(value: DataTrackSchemaId?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDataTrackSchemaId.write(value, buf)
        }
    }
}
