/*
 * Converts byte arrays to and from native buffers laid out as a 4-byte length prefix followed by
 * the bytes. lift reads and then frees a buffer received from native code. lower allocates a
 * buffer through the native library and returns it filled, freeing it only if filling throws.
 */
package uniffi.livekit_common

import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

internal object ByteArrayConverter {
    fun lift(value: RustBuffer.ByValue): ByteArray {
        val byteBuf = value.asByteBuffer()!!
        try {
            // With lower's layout, a 3-byte payload arrives as 7 bytes: the prefix 3, then the
            // data.
            val bytesArray = ByteArray(byteBuf.getInt())
            byteBuf.get(bytesArray)

            // The ByteBuffer should be empty at this point
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return bytesArray
        } finally {
            // Runs even when reading throws, so a read error does not leak the buffer.
            freeRustBuffer(value)
        }
    }

    fun lower(obj: Any): RustBuffer.ByValue {
        val byteArr = obj as ByteArray
        // Room for the 4-byte length prefix followed by the bytes
        val size = byteArr.size.toLong() + 4L
        val status = UniffiRustCallStatus()
        val rbuf = UniffiLib.INSTANCE.ffi_livekit_common_rustbuffer_alloc(size, status)
        checkCallStatus(status)
        val data = rbuf.data
            ?: throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size.toULong()})")
        try {
            val bbuf = data.getByteBuffer(0, rbuf.capacity)
            bbuf.order(java.nio.ByteOrder.BIG_ENDIAN)
            bbuf.putInt(byteArr.size)
            bbuf.put(byteArr, 0, byteArr.size)
            // Records the bytes actually written, e.g. 7 for a 3-byte array.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            freeRustBuffer(rbuf)
            throw e
        }
    }
}
