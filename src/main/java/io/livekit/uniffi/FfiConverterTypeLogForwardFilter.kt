/*
 * Encodes LogForwardFilter as a 4-byte int equal to the constant's ordinal plus one, so the first
 * constant is written as 1.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeLogForwardFilter: FfiConverterRustBuffer<LogForwardFilter> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 maps to index 0. A value of 0, or one past the last constant, is rethrown
        // as a RuntimeException.
        LogForwardFilter.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LogForwardFilter) = 4UL

    override fun write(value: LogForwardFilter, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
