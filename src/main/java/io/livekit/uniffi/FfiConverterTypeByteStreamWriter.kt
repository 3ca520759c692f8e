/*
 * Maps a ByteStreamWriter to a Long handle and back, storing the handle as eight bytes in a
 * ByteBuffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeByteStreamWriter : FfiConverter<ByteStreamWriter, Long> {
    override fun lower(value: ByteStreamWriter): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): ByteStreamWriter {
        return ByteStreamWriter(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ByteStreamWriter = lift(buf.getLong())

    override fun allocationSize(value: ByteStreamWriter): ULong = 8UL

    override fun write(
        value: ByteStreamWriter,
        buf: ByteBuffer,
    ) {
        // Each write goes through lower and so calls uniffiCloneHandle once.
        buf.putLong(lower(value))
    }
}
