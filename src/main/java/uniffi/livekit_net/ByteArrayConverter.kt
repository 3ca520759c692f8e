/*
 * Converts byte arrays to and from Rust buffers as a four-byte length prefix followed by the raw
 * bytes.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

public object ByteArrayConverter : FfiConverterRustBuffer<kotlin.ByteArray> {
    override fun lift(value: RustBuffer.ByValue): kotlin.ByteArray = ConverterHelper.liftFromRustBuffer(this, value)

    override fun read(buffer: ByteBuffer): kotlin.ByteArray {
        val len = buffer.getInt()
        val byteArr = ByteArray(len)
        buffer.get(byteArr)
        return byteArr
    }
    override fun allocationSize(value: kotlin.ByteArray): ULong {
        // A 10-byte array needs 4 + 10 = 14 bytes, exactly what write puts.
        return 4UL + value.size.toULong()
    }
    override fun write(value: kotlin.ByteArray, buffer: ByteBuffer) {
        buffer.putInt(value.size)
        buffer.put(value)
    }
}
