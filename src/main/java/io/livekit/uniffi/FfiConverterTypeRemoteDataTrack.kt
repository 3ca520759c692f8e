/*
 * Converts RemoteDataTrack objects to and from their Long handle, with read and write carrying
 * that handle through a buffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrack: FfiConverter<RemoteDataTrack, Long> {
    override fun lower(value: RemoteDataTrack): Long {
        return value.uniffiCloneHandle()
    }

    /**
     * Wraps the handle in a new RemoteDataTrack on each call.
     */
    override fun lift(handle: Long): RemoteDataTrack {
        return RemoteDataTrack(UniffiWithHandle, handle)
    }

    override fun read(buf: ByteBuffer): RemoteDataTrack {
        return lift(buf.getLong())
    }

    /**
     * Eight bytes, matching putLong in write.
     */
    override fun allocationSize(value: RemoteDataTrack) = 8UL

    override fun write(value: RemoteDataTrack, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
