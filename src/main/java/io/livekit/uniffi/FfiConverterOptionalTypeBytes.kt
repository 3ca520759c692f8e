/*
 * Encodes an optional byte array inline, as a flag byte, a four-byte length and the raw bytes,
 * without delegating to another converter.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterOptionalTypeBytes: FfiConverterRustBuffer<kotlin.ByteArray?> {
    override fun read(buf: ByteBuffer): kotlin.ByteArray? {
        if (buf.get().toInt() == 0) {
            return null
        }
        // A negative length makes the array allocation throw, and a length beyond the remaining
        // bytes makes get throw.
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes
    }

    /**
     * For a 3-byte array the size is 1 + 4 + 3 = 8.
     */
    override fun allocationSize(value: kotlin.ByteArray?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // presence flag, length prefix and the raw bytes
            return 1UL + 4UL + value.size.toULong()
        }
    }

    override fun write(value: kotlin.ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            buf.putInt(value.size)
            buf.put(value)
        }
    }
}
