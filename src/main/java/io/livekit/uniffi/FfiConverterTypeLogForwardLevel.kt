/*
 * Encodes LogForwardLevel as a 4-byte int of ordinal plus one, so the wire value 0 is never
 * produced.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeLogForwardLevel: FfiConverterRustBuffer<LogForwardLevel> {
    override fun read(buf: ByteBuffer) = try {
        // For example, a read of 2 yields values()[1]. An out-of-range value is wrapped in a
        // RuntimeException.
        LogForwardLevel.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LogForwardLevel) = 4UL

    override fun write(value: LogForwardLevel, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
