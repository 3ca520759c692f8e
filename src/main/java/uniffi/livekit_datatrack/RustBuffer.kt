package uniffi.livekit_datatrack

import com.sun.jna.Pointer
import com.sun.jna.Structure

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Field order must match the native layout of capacity, length, then data pointer.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0

    @JvmField var len: Long = 0

    @JvmField var data: Pointer? = null

    fun asByteBuffer(): ByteBuffer? =
            this.data?.let {
                // Only len bytes are exposed, not the whole capacity; returns null when data is
                // null.
                val buf = it.getByteBuffer(0, this.len)
                buf?.order(ByteOrder.BIG_ENDIAN)
                buf
            }

    /**
     * Copies the pointer rather than the bytes, so both structs then share one allocation.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    class ByValue: RustBuffer(), Structure.ByValue
    class ByReference: RustBuffer(), Structure.ByReference
}
