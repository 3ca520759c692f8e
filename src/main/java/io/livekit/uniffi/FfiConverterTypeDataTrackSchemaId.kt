/*
 * Converts DataTrackSchemaId to and from a byte buffer as a name string followed by a 4-byte
 * encoding tag. Tags 1 to 8 select Label1 to Label8, and tag 9 selects CustomLabel, whose text
 * follows as a length-prefixed UTF-8 string. read and write must use the same tag table.
 * allocationSize gives an upper bound on the bytes write fills.
 */
package io.livekit.uniffi

import app.crypto.CustomLabel
import encoding.Label1
import encoding.Label2
import encoding.Label3
import encoding.Label4
import encoding.Label5
import encoding.Label6
import encoding.Label7
import encoding.Label8
import app.crypto.DataTrackSchemaEncoding

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

public object FfiConverterTypeDataTrackSchemaId: FfiConverterRustBuffer<DataTrackSchemaId> {
    override fun read(buf: ByteBuffer): DataTrackSchemaId {
        val name = FfiConverterString.read(buf)
        // Encoding tag; the custom variant is followed by a length-prefixed string
        val encoding: DataTrackSchemaEncoding = when (buf.getInt()) {
            1 -> Label1
            2 -> Label2
            3 -> Label3
            4 -> Label4
            5 -> Label5
            6 -> Label6
            7 -> Label7
            8 -> Label8
            9 -> {
                // The byte count is read from the stream before the text, so a stream of tag 9,
                // length 3 and three bytes yields a CustomLabel of that three-byte string; `get`
                // throws if fewer bytes remain.
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                CustomLabel(String(bytes, Charsets.UTF_8))
            }
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
        return DataTrackSchemaId(name, encoding)
    }

    override fun allocationSize(value: DataTrackSchemaId): ULong {
        val nameSize = FfiConverterString.allocationSize(value.`name`)
        val encoding = value.`encoding`
        // For CustomLabel "abc" this reserves 8 + 3 * 3 = 17 bytes, while write emits 4 + 4 + 3 =
        // 11. The bound holds because no UTF-16 char needs more than three UTF-8 bytes.
        val encodingSize = when (encoding) {
            is Label1, is Label2, is Label3, is Label4,
            is Label5, is Label6, is Label7, is Label8 -> 4UL
            // tag, length prefix and up to three bytes per char
            is CustomLabel -> 8UL + encoding.v1.length.toULong() * 3UL
        }
        return encodingSize + nameSize
    }

    override fun write(value: DataTrackSchemaId, buf: ByteBuffer) {
        FfiConverterString.write(value.`name`, buf)
        when (val encoding = value.`encoding`) {
            is Label1 -> {
                buf.putInt(1)
                Unit
            }
            is Label2 -> {
                buf.putInt(2)
                Unit
            }
            is Label3 -> {
                buf.putInt(3)
                Unit
            }
            is Label4 -> {
                buf.putInt(4)
                Unit
            }
            is Label5 -> {
                buf.putInt(5)
                Unit
            }
            is Label6 -> {
                buf.putInt(6)
                Unit
            }
            is Label7 -> {
                buf.putInt(7)
                Unit
            }
            is Label8 -> {
                buf.putInt(8)
                Unit
            }
            is CustomLabel -> {
                buf.putInt(9)
                val encoder = Charsets.UTF_8.newEncoder()
                // With REPORT, malformed input such as an unpaired surrogate makes encode throw a
                // CharacterCodingException instead of substituting bytes.
                encoder.onMalformedInput(CodingErrorAction.REPORT)
                val bytes = encoder.encode(CharBuffer.wrap(encoding.v1))
                // encode returns a buffer that starts at position zero, so limit() is the encoded
                // byte count. It must be written before the bytes, because read takes the length
                // first.
                buf.putInt(bytes.limit())
                buf.put(bytes)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
