/*
 * Shared lift and lower paths for buffer-based converters. Lifting reads one value from a Rust
 * buffer, rejects leftover bytes and always frees the buffer. Lowering allocates a buffer sized by
 * the converter, writes into it big-endian and records how many bytes were written.
 */
package uniffi.livekit_net

import java.nio.ByteOrder

public abstract class ConverterHelper {
    public companion object {
        @JvmStatic
        fun <T> lift(converter: FfiConverterRustBuffer<T>, value: RustBuffer.ByValue): T {
            return converter.lift(value)
        }

        @JvmStatic
        fun <T> liftFromRustBuffer(converter: FfiConverterRustBuffer<T>, rbuf: RustBuffer.ByValue): T {
            val byteBuf = rbuf.asByteBuffer()!!
            try {
                val item = converter.read(byteBuf)
                // Leftover bytes mean the converter's read and the sender's layout disagree, so
                // the value is rejected rather than returned.
                if (byteBuf.hasRemaining()) {
                    throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
                }
                return item
            } finally {
                RustBufferHelper.freeRustBuffer(rbuf)
            }
        }

        @JvmStatic
        fun <T> lowerIntoRustBuffer(converter: FfiConverterRustBuffer<T>, value: T): RustBuffer.ByValue {
            val rbuf = RustBufferHelper.allocRustBuffer(converter.allocationSize(value).toLong())
            try {
                val byteBuf = rbuf.data!!.getByteBuffer(0L, rbuf.capacity)
                byteBuf.order(ByteOrder.BIG_ENDIAN)
                converter.write(value, byteBuf)
                // The recorded length is the bytes actually written, which can be below capacity
                // when allocationSize overestimates, as it does for strings.
                rbuf.writeField("len", byteBuf.position().toLong())
                return rbuf
            } catch (e: Throwable) {
                // The fresh buffer is freed here because on failure the caller never receives it.
                RustBufferHelper.freeRustBuffer(rbuf)
                throw e
            }
        }
    }
}
