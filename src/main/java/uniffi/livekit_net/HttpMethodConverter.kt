/*
 * Serializes HttpMethod as a 4-byte integer equal to the ordinal plus one, and rejects
 * out-of-range values on read.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer
import ws.connection.HttpMethod

public object HttpMethodConverter : FfiConverterRustBuffer<`HttpMethod`> {
    override fun lift(value: RustBuffer.ByValue): `HttpMethod` = ConverterHelper.liftFromRustBuffer(this, value)

    override fun read(buffer: ByteBuffer) = try {
        // Wire 1 maps to GET and 2 to POST; 0 or 3 falls outside values() and is rethrown as a
        // RuntimeException.
        `HttpMethod`.values()[buffer.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: `HttpMethod`) = 4UL

    override fun write(value: `HttpMethod`, buffer: ByteBuffer) {
        buffer.putInt(value.ordinal + 1)
    }
}
