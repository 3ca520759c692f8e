package io.livekit.uniffi

import java.nio.ByteBuffer

@Suppress("UNCHECKED_CAST")
public object FfiConverterTypeLocalDataTrackManagerDelegate: FfiConverter<LocalDataTrackManagerDelegate, Long> {
    internal val handleMap = UniffiHandleMap<LocalDataTrackManagerDelegate>()

    /**
     * Lower and lift must agree on the low-bit tag: handles from uniffiCloneHandle are taken to be
     * even, and those from handleMap odd.
     */
    override fun lower(value: LocalDataTrackManagerDelegate): Long {
        if (value is LocalDataTrackManagerDelegateImpl) {
            // Object backed by Rust: hand out a cloned handle.
            return value.uniffiCloneHandle()
        } else {
            // Foreign implementation: register it in the handle map.
            return handleMap.insert(value)
        }
    }

    override fun lift(value: Long): LocalDataTrackManagerDelegate {
        // A clear low bit marks a Rust-side handle; otherwise it refers to the handle map.
        return if ((value and 1.toLong()) == 0.toLong()) {
           LocalDataTrackManagerDelegateImpl(UniffiWithHandle, value)
       } else {
           // Lifting takes the entry out of handleMap, so each foreign handle can be lifted back
           // only once.
           handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): LocalDataTrackManagerDelegate {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: LocalDataTrackManagerDelegate) = 8UL

    override fun write(value: LocalDataTrackManagerDelegate, buf: ByteBuffer) {
        // Handles are always written as 8 bytes.
        buf.putLong(lower(value))
    }
}
