/*
 * Moves OutgoingDataStreamManagerDelegate values across the foreign-function boundary as 64-bit
 * handles. A Rust-backed Impl passes on its own handle, any other implementation is registered in
 * handleMap, and lift reverses this.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingDataStreamManagerDelegate: FfiConverter<OutgoingDataStreamManagerDelegate, Long> {
    /**
     * Holds Kotlin-side delegates from lower until lift removes them.
     */
    internal val handleMap = UniffiHandleMap<OutgoingDataStreamManagerDelegate>()

    override fun lower(value: OutgoingDataStreamManagerDelegate): Long {
        return if ((value is OutgoingDataStreamManagerDelegateImpl)) {
            value.uniffiCloneHandle()
        } else {
            handleMap.insert(value)
        }
    }

    /**
     * Example: handle 6 gives 6 and 1 = 0, so it is wrapped in a new Impl; handle 7 is taken out
     * of handleMap.
     */
    override fun lift(handle: Long): OutgoingDataStreamManagerDelegate {
        // Handles with the lowest-order bit clear belong to Rust-side objects; the others are in the handle map
        return if ((1.toLong() and handle) == 0.toLong()) {
            OutgoingDataStreamManagerDelegateImpl(UniffiWithHandle, handle)
        } else {
            handleMap.remove(handle)
        }
    }

    override fun read(buf: ByteBuffer): OutgoingDataStreamManagerDelegate {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: OutgoingDataStreamManagerDelegate) = 8UL

    override fun write(value: OutgoingDataStreamManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
