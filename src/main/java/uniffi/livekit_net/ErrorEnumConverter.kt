package uniffi.livekit_net

import java.nio.ByteBuffer
import ws.connection.RustCallException

public object ErrorEnumConverter : FfiConverterRustBuffer<RustCallException> {
    override fun lift(value: RustBuffer.ByValue): RustCallException = ConverterHelper.liftFromRustBuffer(this, value)

    override fun read(buffer: ByteBuffer): RustCallException {
        // Tags 1 to 5 must stay in step with the numbers write emits; any other tag fails.
        return when(buffer.getInt()) {
            1 -> RustCallException.Empty()
            2 -> {
                // Message and Internal carry a 4-byte byte count followed by UTF-8 text.
                val bytes = ByteArray(buffer.getInt())
                buffer.get(bytes)
                RustCallException.Message(
                    String(bytes, Charsets.UTF_8)
                )
            }
            // Code carries a single 2-byte short after the tag.
            3 -> RustCallException.Code(
                buffer.getShort()
            )
            4 -> RustCallException.Timeout()
            5 -> {
                val bytes = ByteArray(buffer.getInt())
                buffer.get(bytes)
                RustCallException.Internal(
                    String(bytes, Charsets.UTF_8)
                )
            }
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * String variants reserve three bytes per char plus both prefixes, so a 5-char Message
     * reserves 4 + 4 + 15 = 23 bytes.
     */
    override fun allocationSize(value: RustCallException): ULong {
        return when(value) {
            is RustCallException.Empty -> 4UL
            is RustCallException.Message -> 4UL + (4UL + value.`message`.length.toULong() * 3UL)
            is RustCallException.Code -> 4UL + 2UL
            is RustCallException.Timeout -> 4UL
            is RustCallException.Internal -> 4UL + (4UL + value.`message`.length.toULong() * 3UL)
        }
    }

    override fun write(value: RustCallException, buffer: ByteBuffer) {
        when(value) {
            is RustCallException.Empty -> {
                buffer.putInt(1)
                Unit
            }
            is RustCallException.Message -> {
                buffer.putInt(2)
                StringConverter.write(value.`message`, buffer)
                Unit
            }
            is RustCallException.Code -> {
                buffer.putInt(3)
                buffer.putShort(value.`code`)
                Unit
            }
            is RustCallException.Timeout -> {
                buffer.putInt(4)
                Unit
            }
            is RustCallException.Internal -> {
                buffer.putInt(5)
                StringConverter.write(value.`message`, buffer)
                Unit
            }
        }
    }
}
