/*
 * Converts LocalDataTrack objects to and from 64-bit handles. lower hands out a cloned handle,
 * lift wraps a handle in a new object, and the buffer form is a single long.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeLocalDataTrack: FfiConverter<LocalDataTrack, Long> {

    override fun lower(value: LocalDataTrack): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): LocalDataTrack {
        return LocalDataTrack(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): LocalDataTrack {
        // Consumes exactly 8 bytes, matching allocationSize and write.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: LocalDataTrack) = 8UL

    override fun write(value: LocalDataTrack, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
