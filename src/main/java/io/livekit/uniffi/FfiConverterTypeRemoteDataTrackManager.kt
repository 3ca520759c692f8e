/*
 * Converts RemoteDataTrackManager objects to and from their Long handle, and read and write pass
 * that handle through a buffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrackManager: FfiConverter<RemoteDataTrackManager, Long> {
    override fun lower(value: RemoteDataTrackManager): Long {
        return value.uniffiCloneHandle()
    }

    /**
     * Builds a new RemoteDataTrackManager around the given handle on each call.
     */
    override fun lift(handle: Long): RemoteDataTrackManager {
        return RemoteDataTrackManager(UniffiWithHandle, handle)
    }

    override fun read(buf: ByteBuffer): RemoteDataTrackManager {
        return lift(buf.getLong())
    }

    /**
     * Eight bytes, the size of one Long.
     */
    override fun allocationSize(value: RemoteDataTrackManager) = 8UL

    override fun write(value: RemoteDataTrackManager, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
