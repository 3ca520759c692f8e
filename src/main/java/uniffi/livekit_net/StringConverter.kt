/*
 * Writes a string as a four-byte byte-count prefix followed by its UTF-8 bytes.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

public abstract class StringConverter : FfiConverter<String> {
    public companion object {
        @JvmStatic
        fun write(value: String, buffer: ByteBuffer) {
            val encoder = Charsets.UTF_8.newEncoder()
            // Malformed input, such as an unpaired surrogate, makes encode throw instead of
            // writing replacement bytes.
            encoder.onMalformedInput(CodingErrorAction.REPORT)
            val byteBuf = encoder.encode(CharBuffer.wrap(value))
            // limit is the encoded byte count, not the char count.
            buffer.putInt(byteBuf.limit())
            buffer.put(byteBuf)
        }
    }
}
