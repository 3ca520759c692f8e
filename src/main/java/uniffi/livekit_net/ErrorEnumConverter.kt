/*
 * Serializes TransportException variants as a four-byte tag (1 Empty, 2 Message, 3 Code, 4
 * Timeout, 5 Internal) followed by the variant's payload. Message and Internal carry a
 * length-prefixed UTF-8 string, Code carries a two-byte code, and the others carry nothing. read,
 * allocationSize and write must agree on this numbering.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer
import ws.connection.TransportException

public object ErrorEnumConverter : FfiConverterRustBuffer<TransportException> {
    override fun lift(value: RustBuffer.ByValue): TransportException = ConverterHelper.liftFromRustBuffer(this, value)

    override fun read(buffer: ByteBuffer): TransportException {
        // Any tag outside 1 to 5 throws instead of being mapped to some variant.
        return when(buffer.getInt()) {
            1 -> TransportException.Empty()
            2 -> {
                // The length prefix counts bytes, not characters, which is how
                // StringConverter.write emits it.
                val bytes = ByteArray(buffer.getInt())
                buffer.get(bytes)
                TransportException.Message(
                    String(bytes, Charsets.UTF_8)
                )
            }
            // The code is a 16-bit value, matching the two bytes reserved for it in
            // allocationSize.
            3 -> TransportException.Code(
                buffer.getShort()
            )
            4 -> TransportException.Timeout()
            5 -> {
                val bytes = ByteArray(buffer.getInt())
                buffer.get(bytes)
                TransportException.Internal(
                    String(bytes, Charsets.UTF_8)
                )
            }
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: TransportException): ULong {
        // Strings are sized at three bytes per char plus a four-byte prefix, so Message("abc")
        // reserves 4 + 4 + 9 = 17 bytes while write uses only 11.
        return when(value) {
            is TransportException.Empty -> 4UL
            is TransportException.Message -> 4UL + (4UL + value.`message`.length.toULong() * 3UL)
            is TransportException.Code -> 4UL + 2UL
            is TransportException.Timeout -> 4UL
            is TransportException.Internal -> 4UL + (4UL + value.`message`.length.toULong() * 3UL)
        }
    }

    override fun write(value: TransportException, buffer: ByteBuffer) {
        when(value) {
            is TransportException.Empty -> {
                buffer.putInt(1)
                Unit
            }
            is TransportException.Message -> {
                buffer.putInt(2)
                StringConverter.write(value.`message`, buffer)
                Unit
            }
            is TransportException.Code -> {
                buffer.putInt(3)
                buffer.putShort(value.`code`)
                Unit
            }
            is TransportException.Timeout -> {
                buffer.putInt(4)
                Unit
            }
            is TransportException.Internal -> {
                buffer.putInt(5)
                StringConverter.write(value.`message`, buffer)
                Unit
            }
        }
    }
}
