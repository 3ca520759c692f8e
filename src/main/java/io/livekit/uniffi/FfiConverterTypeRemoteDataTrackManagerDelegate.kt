/*
 * Passes RemoteDataTrackManagerDelegate values as 64-bit handles.
 * RemoteDataTrackManagerDelegateImpl objects hand over their Rust-side handle, while other
 * implementations are stored in handleMap and found again by lift.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrackManagerDelegate: FfiConverter<RemoteDataTrackManagerDelegate, Long> {
    /**
     * Keeps Kotlin-side delegates alive between lower and the lift that removes them.
     */
    internal val handleMap = UniffiHandleMap<RemoteDataTrackManagerDelegate>()

    override fun lower(value: RemoteDataTrackManagerDelegate): Long {
        return if ((value is RemoteDataTrackManagerDelegateImpl)) {
            value.uniffiCloneHandle()
        } else {
            handleMap.insert(value)
        }
    }

    /**
     * Example: handle 4 has its low bit clear and becomes a new Impl; handle 5 has it set and is
     * removed from handleMap.
     */
    override fun lift(handle: Long): RemoteDataTrackManagerDelegate {
        // Handles with the lowest-order bit clear belong to Rust-side objects; the others are in the handle map
        return if ((1.toLong() and handle) == 0.toLong()) {
            RemoteDataTrackManagerDelegateImpl(UniffiWithHandle, handle)
        } else {
            handleMap.remove(handle)
        }
    }

    override fun read(buf: ByteBuffer): RemoteDataTrackManagerDelegate {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: RemoteDataTrackManagerDelegate) = 8UL

    override fun write(value: RemoteDataTrackManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
