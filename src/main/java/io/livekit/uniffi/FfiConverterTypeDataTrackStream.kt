/*
 * Passes a DataTrackStream across the boundary as a 64-bit handle. lower clones the object's
 * handle, lift wraps a handle in a new object, and read and write move that handle as 8 bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackStream: FfiConverter<DataTrackStream, Long> {
    override fun lower(value: DataTrackStream): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): DataTrackStream {
        return DataTrackStream(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): DataTrackStream {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: DataTrackStream) = 8uL

    override fun write(value: DataTrackStream, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
