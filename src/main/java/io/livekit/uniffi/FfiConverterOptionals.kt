/*
 * Wraps inner converters with a presence flag so that nullable values can cross the boundary.
 * write puts 0 for null, or 1 followed by the inner encoding. allocationSize adds that flag byte
 * to the inner size, so it matches write exactly. read takes the flag first and reads the inner
 * value only when the flag is not 0. Every converter here repeats these three steps with a
 * different inner converter.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

// Optional values: one flag byte, 0 for null and 1 for present, then the value when present.

object FfiConverterOptionalBoolean: FfiConverterRustBuffer<kotlin.Boolean?> {
    override fun read(buf: ByteBuffer): kotlin.Boolean? {
        // get() moves past the flag before the inner read. Any non-zero flag counts as present,
        // not only 1.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterBoolean.read(buf)
    }

    override fun allocationSize(value: kotlin.Boolean?): ULong {
        if (value == null) {
            // A null costs only the flag byte, which matches the single 0 byte that write puts.
            return 1UL
        } else {
            return 1UL + FfiConverterBoolean.allocationSize(value)
        }
    }

    override fun write(value: kotlin.Boolean?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // false still writes flag 1 followed by the boolean, so null and false stay distinct
            // on the wire.
            buf.put(1)
            FfiConverterBoolean.write(value, buf)
        }
    }
}

/**
 * A null Int becomes one byte, and a present value becomes 1 plus FfiConverterInt's size.
 */
object FfiConverterOptionalInt: FfiConverterRustBuffer<kotlin.Int?> {
    override fun read(buf: ByteBuffer): kotlin.Int? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterInt.read(buf)
    }

    override fun allocationSize(value: kotlin.Int?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterInt.allocationSize(value)
        }
    }

    override fun write(value: kotlin.Int?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // The flag must come before the value, because read relies on that order to know
            // whether inner bytes follow.
            buf.put(1)
            FfiConverterInt.write(value, buf)
        }
    }
}

/**
 * Nullable unsigned 32-bit values use the identical flag layout; only the inner converter changes.
 */
object FfiConverterOptionalUInt: FfiConverterRustBuffer<kotlin.UInt?> {
    override fun read(buf: ByteBuffer): kotlin.UInt? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterUInt.read(buf)
    }

    override fun allocationSize(value: kotlin.UInt?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterUInt.allocationSize(value)
        }
    }

    override fun write(value: kotlin.UInt?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterUInt.write(value, buf)
        }
    }
}

/**
 * The flag size is added as 1UL because allocationSize returns ULong, the same unsigned type the
 * inner size has.
 */
object FfiConverterOptionalULong: FfiConverterRustBuffer<kotlin.ULong?> {
    override fun read(buf: ByteBuffer): kotlin.ULong? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterULong.read(buf)
    }

    override fun allocationSize(value: kotlin.ULong?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterULong.allocationSize(value)
        }
    }

    override fun write(value: kotlin.ULong?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterULong.write(value, buf)
        }
    }
}

/**
 * For a nullable java.time.Duration, the encoding of a present value is left to
 * FfiConverterDuration.
 */
object FfiConverterOptionalDuration: FfiConverterRustBuffer<java.time.Duration?> {
    override fun read(buf: ByteBuffer): java.time.Duration? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterDuration.read(buf)
    }

    override fun allocationSize(value: java.time.Duration?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterDuration.allocationSize(value)
        }
    }

    override fun write(value: java.time.Duration?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterDuration.write(value, buf)
        }
    }
}

/**
 * A null map and an empty map differ. Null writes the single byte 0, while an empty map writes 1
 * and then a count of 0, so allocationSize gives 1 versus 1 + 4 = 5.
 */
object FfiConverterOptionalMapStringString: FfiConverterRustBuffer<Map<kotlin.String, kotlin.String>?> {
    override fun read(buf: ByteBuffer): Map<kotlin.String, kotlin.String>? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterMapStringString.read(buf)
    }

    override fun allocationSize(value: Map<kotlin.String, kotlin.String>?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterMapStringString.allocationSize(value)
        }
    }

    override fun write(value: Map<kotlin.String, kotlin.String>?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterMapStringString.write(value, buf)
        }
    }
}

/**
 * For a nullable OperationType, the inner converter decides how a present value is laid out after
 * the flag.
 */
object FfiConverterOptionalTypeOperationType: FfiConverterRustBuffer<OperationType?> {
    override fun read(buf: ByteBuffer): OperationType? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeOperationType.read(buf)
    }

    override fun allocationSize(value: OperationType?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeOperationType.allocationSize(value)
        }
    }

    override fun write(value: OperationType?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeOperationType.write(value, buf)
        }
    }
}

/**
 * A present RoomConfiguration is written in full by FfiConverterTypeRoomConfiguration after the
 * flag byte 1.
 */
object FfiConverterOptionalTypeRoomConfiguration: FfiConverterRustBuffer<RoomConfiguration?> {
    override fun read(buf: ByteBuffer): RoomConfiguration? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeRoomConfiguration.read(buf)
    }

    override fun allocationSize(value: RoomConfiguration?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeRoomConfiguration.allocationSize(value)
        }
    }

    override fun write(value: RoomConfiguration?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeRoomConfiguration.write(value, buf)
        }
    }
}

/**
 * FfiConverterTypeSIPGrants reads and writes values of type SipGrants, and this converter pairs
 * the two names as they stand.
 */
object FfiConverterOptionalTypeSIPGrants: FfiConverterRustBuffer<SipGrants?> {
    override fun read(buf: ByteBuffer): SipGrants? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeSIPGrants.read(buf)
    }

    override fun allocationSize(value: SipGrants?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeSIPGrants.allocationSize(value)
        }
    }

    override fun write(value: SipGrants?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeSIPGrants.write(value, buf)
        }
    }
}

/**
 * Nullable VideoGrants use the same flag layout, with the inner bytes present only after a flag of
 * 1.
 */
object FfiConverterOptionalTypeVideoGrants: FfiConverterRustBuffer<VideoGrants?> {
    override fun read(buf: ByteBuffer): VideoGrants? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeVideoGrants.read(buf)
    }

    override fun allocationSize(value: VideoGrants?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeVideoGrants.allocationSize(value)
        }
    }

    override fun write(value: VideoGrants?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeVideoGrants.write(value, buf)
        }
    }
}

/**
 * For a nullable TextStreamReader, the flag byte comes before whatever
 * FfiConverterTypeTextStreamReader writes for a present reader.
 */
object FfiConverterOptionalTypeTextStreamReader: FfiConverterRustBuffer<TextStreamReader?> {
    override fun read(buf: ByteBuffer): TextStreamReader? {
        if (buf.get().toInt() == 0) {
            return null
        }
        // A reader is produced only when the flag is not 0; otherwise read returns null without
        // touching any further bytes.
        return FfiConverterTypeTextStreamReader.read(buf)
    }

    override fun allocationSize(value: TextStreamReader?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTextStreamReader.allocationSize(value)
        }
    }

    override fun write(value: TextStreamReader?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTextStreamReader.write(value, buf)
        }
    }
}
