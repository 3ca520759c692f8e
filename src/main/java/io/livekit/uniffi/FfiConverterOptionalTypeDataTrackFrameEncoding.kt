/*
 * Converts a nullable DataTrackFrameEncoding to and from the buffer, mapping eight payloadless
 * variants to fixed tags and CustomName to a tag plus its name bytes. read, allocationSize and
 * write each restate the same tag numbering, so a change in one must be mirrored in the others or
 * values come back as a different variant.
 */
package io.livekit.uniffi

import datatrack.Brief
import app.crypto.CustomName
import datatrack.DataTrackFrameEncoding
import datatrack.Empty
import datatrack.Extended
import datatrack.Huge
import datatrack.Medium
import datatrack.Plain
import datatrack.Tiny
import datatrack.Wide

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * Optional encoding uses a flag byte, then a four-byte tag from 1 to 9. Tag 9 also carries a
 * length-prefixed UTF-8 name.
 */
object FfiConverterOptionalTypeDataTrackFrameEncoding: FfiConverterRustBuffer<DataTrackFrameEncoding?> {
    override fun read(buf: ByteBuffer): DataTrackFrameEncoding? {
        if (buf.get().toInt() == 0) {
            return null
        }
        // A tag outside 1 to 9 throws instead of returning null, after the flag and the tag have
        // already been consumed.
        return when (buf.getInt()) {
            1 -> Wide
            2 -> Empty
            3 -> Tiny
            4 -> Extended
            5 -> Brief
            6 -> Medium
            7 -> Huge
            8 -> Plain
            9 -> {
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                // Decoding through the String constructor puts replacement characters in place of
                // malformed UTF-8 rather than failing.
                CustomName(String(bytes, Charsets.UTF_8))
            }
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DataTrackFrameEncoding?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The CustomName size is an upper bound: a name "abc" reserves 1 + 8 + 9 = 18 bytes,
            // while write emits only 1 + 4 + 4 + 3 = 12.
            return 1UL + when (value) {
                is Wide, is Empty, is Tiny, is Extended, is Brief, is Medium, is Huge, is Plain -> 4UL
                // tag, length prefix and the worst-case encoded size of the name
                is CustomName -> 8UL + value.v1.length.toULong() * 3UL
            }
        }
    }

    override fun write(value: DataTrackFrameEncoding?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            // used as an expression so that the when has to be exhaustive
            when (value) {
                is Wide -> buf.putInt(1)
                is Empty -> buf.putInt(2)
                is Tiny -> buf.putInt(3)
                is Extended -> buf.putInt(4)
                is Brief -> buf.putInt(5)
                is Medium -> buf.putInt(6)
                is Huge -> buf.putInt(7)
                is Plain -> buf.putInt(8)
                is CustomName -> {
                    buf.putInt(9)
                    val encoder = Charsets.UTF_8.newEncoder()
                    // REPORT makes a malformed name, such as one with an unpaired surrogate, throw
                    // CharacterCodingException here instead of being written with substitutes.
                    encoder.onMalformedInput(CodingErrorAction.REPORT)
                    val encoded = encoder.encode(CharBuffer.wrap(value.v1))
                    // encode returns a buffer whose limit is the byte count, so the length prefix
                    // matches the bytes put next, in the order read expects.
                    buf.putInt(encoded.limit())
                    buf.put(encoded)
                }
            }.let { }
        }
    }
}
