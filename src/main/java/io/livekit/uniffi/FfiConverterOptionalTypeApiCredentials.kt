/*
 * Encodes an optional ApiCredentials as a flag byte followed, when present, by the credentials'
 * own encoding, so allocationSize must add exactly one byte to FfiConverterTypeApiCredentials'
 * size for write to fit.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterOptionalTypeApiCredentials: FfiConverterRustBuffer<ApiCredentials?> {
    override fun read(buf: ByteBuffer): ApiCredentials? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeApiCredentials.read(buf)
    }

    override fun allocationSize(value: ApiCredentials?): ULong {
        if (value == null) {
            // A null value occupies just the flag byte.
            return 1UL
        } else {
            return 1UL + FfiConverterTypeApiCredentials.allocationSize(value)
        }
    }

    override fun write(value: ApiCredentials?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeApiCredentials.write(value, buf)
        }
    }
}
