/*
 * Stores a ClientCapability as a four-byte Int, its ordinal plus one; reading subtracts one.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeClientCapability : FfiConverterRustBuffer<ClientCapability> {
    override fun read(buf: ByteBuffer) =
        try {
            // A stored 0, or any value above the number of constants, gives a bad index, which is
            // rethrown as a RuntimeException.
            ClientCapability.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: ClientCapability) = 4UL

    override fun write(
        value: ClientCapability,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.ordinal + 1)
    }
}
