/*
 * Converts OutgoingPacketQueue objects to and from the Long handle they wrap, and read and write
 * move that handle through a buffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingPacketQueue: FfiConverter<OutgoingPacketQueue, Long> {
    override fun lower(value: OutgoingPacketQueue): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(handle: Long): OutgoingPacketQueue {
        return OutgoingPacketQueue(UniffiWithHandle, handle)
    }

    override fun read(buf: ByteBuffer): OutgoingPacketQueue {
        return lift(buf.getLong())
    }

    /**
     * Eight bytes, the width of the Long that write puts.
     */
    override fun allocationSize(value: OutgoingPacketQueue) = 8UL

    override fun write(value: OutgoingPacketQueue, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
