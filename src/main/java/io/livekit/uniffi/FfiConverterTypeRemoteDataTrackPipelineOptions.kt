/*
 * Serializes RemoteDataTrackPipelineOptions as its single maxPartialFrames field, using the
 * unsigned-int converter to read, size and write it.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrackPipelineOptions: FfiConverterRustBuffer<RemoteDataTrackPipelineOptions> {
    override fun read(buf: ByteBuffer): RemoteDataTrackPipelineOptions {
        return RemoteDataTrackPipelineOptions(
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Size is just that of the one UInt field, so adding a field means updating all three methods
     * in the same order.
     */
    override fun allocationSize(value: RemoteDataTrackPipelineOptions) = (
            FfiConverterUInt.allocationSize(value.`maxPartialFrames`)
    )

    override fun write(value: RemoteDataTrackPipelineOptions, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`maxPartialFrames`, buf)
    }
}
