/*
 * Converts OutgoingDataStreamManager objects to and from 64-bit handles. lower hands out a cloned
 * handle, lift wraps a handle in a new manager object, and read and write move that handle as one
 * 8-byte long.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingDataStreamManager: FfiConverter<OutgoingDataStreamManager, Long> {

    override fun lower(value: OutgoingDataStreamManager): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): OutgoingDataStreamManager {
        return OutgoingDataStreamManager(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): OutgoingDataStreamManager {
        // Takes exactly 8 bytes, the same count allocationSize reports for every value.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: OutgoingDataStreamManager) = 8UL

    override fun write(value: OutgoingDataStreamManager, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
