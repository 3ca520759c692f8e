/*
 * Carries IncomingDataStreamManager across the boundary as a 64-bit handle. lower hands out a
 * cloned handle of the object, lift wraps a received handle in a new object, and read and write
 * move that handle as 8 bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeIncomingDataStreamManager: FfiConverter<IncomingDataStreamManager, Long> {
    override fun lower(value: IncomingDataStreamManager): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): IncomingDataStreamManager {
        return IncomingDataStreamManager(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): IncomingDataStreamManager {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: IncomingDataStreamManager) = 8UL

    override fun write(value: IncomingDataStreamManager, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
