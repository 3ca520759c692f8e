/*
 * Converts a list of headers as a four-byte count followed by each header's name and value, each
 * written as a length-prefixed UTF-8 string. Sizes are worst-case estimates, so the written length
 * can be smaller than the allocation.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer
import ws.connection.Header

public object StringPairListConverter : FfiConverterRustBuffer<List<Header>> {
    // Strings are sized for the worst case of three UTF-8 bytes per char plus a length prefix
    @JvmStatic
    fun allocationSizeOf(value: List<Header>): ULong {
        // One header named "ab" with value "xyz" gives (6 + 4) + (9 + 4) + 4 = 27 bytes for the
        // list.
        return value.map { inner0 ->
            (inner0.`name`.length.toULong() * 3UL + 4UL) + (inner0.`value`.length.toULong() * 3UL + 4UL)
        }.sum() + 4UL
    }
    override fun lift(value: RustBuffer.ByValue): List<Header> = ConverterHelper.liftFromRustBuffer(this, value)

    override fun read(buffer: ByteBuffer): List<Header> {
        val len0 = buffer.getInt()
        // The count comes first, and each entry is read name then value, the same order write
        // uses.
        return List(len0) {
            val nameBytes = ByteArray(buffer.getInt())
            buffer.get(nameBytes)
            val name = String(nameBytes, Charsets.UTF_8)
            val valueBytes = ByteArray(buffer.getInt())
            buffer.get(valueBytes)
            val value = String(valueBytes, Charsets.UTF_8)
            Header(
                name,
                value,
            )
        }
    }
    override fun allocationSize(value: List<Header>): ULong {
        return allocationSizeOf(value)
    }
    override fun write(value: List<Header>, buffer: ByteBuffer) {
        buffer.putInt(value.size)
        value.forEach { inner0 ->
            StringConverter.write(inner0.`name`, buffer)
            StringConverter.write(inner0.`value`, buffer)
        }
    }
}
