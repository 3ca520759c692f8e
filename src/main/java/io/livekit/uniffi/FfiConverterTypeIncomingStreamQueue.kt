/*
 * Converts IncomingStreamQueue objects to and from 64-bit handles. lower clones the object's
 * handle, lift wraps a handle in a new object, and read and write pass that handle through a
 * ByteBuffer as one long.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeIncomingStreamQueue: FfiConverter<IncomingStreamQueue, Long> {

    override fun lower(value: IncomingStreamQueue): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): IncomingStreamQueue {
        return IncomingStreamQueue(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): IncomingStreamQueue {
        // Reads exactly 8 bytes, the same size that allocationSize reports and write puts.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: IncomingStreamQueue) = 8UL

    override fun write(value: IncomingStreamQueue, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
