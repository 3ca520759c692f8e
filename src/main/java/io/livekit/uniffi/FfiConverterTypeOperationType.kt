/*
 * Encodes OperationType as a 4-byte int holding the ordinal plus one.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOperationType: FfiConverterRustBuffer<OperationType> {
    override fun read(buf: ByteBuffer) = try {
        // Subtracting one turns the 1-based value back into an index. A bad index becomes a
        // RuntimeException.
        OperationType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: OperationType) = 4UL

    override fun write(value: OperationType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
