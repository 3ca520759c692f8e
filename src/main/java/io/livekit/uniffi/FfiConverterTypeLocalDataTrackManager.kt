/*
 * Converts LocalDataTrackManager objects to and from 64-bit handles. lower hands out a cloned
 * handle, lift wraps a received handle in a new object, and read and write carry that handle in a
 * ByteBuffer as one long.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeLocalDataTrackManager: FfiConverter<LocalDataTrackManager, Long> {

    override fun lower(value: LocalDataTrackManager): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): LocalDataTrackManager {
        return LocalDataTrackManager(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): LocalDataTrackManager {
        // Takes 8 bytes, which keeps the position in step with write.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: LocalDataTrackManager) = 8UL

    override fun write(value: LocalDataTrackManager, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
