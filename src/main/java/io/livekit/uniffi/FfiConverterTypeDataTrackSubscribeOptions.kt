/*
 * Serializes DataTrackSubscribeOptions as its single bufferSize field, so size, read and write all
 * defer to FfiConverterUInt.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackSubscribeOptions: FfiConverterRustBuffer<DataTrackSubscribeOptions> {
    override fun read(buf: ByteBuffer): DataTrackSubscribeOptions {
        return DataTrackSubscribeOptions(
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackSubscribeOptions) = (
            FfiConverterUInt.allocationSize(value.`bufferSize`)
            )

    override fun write(value: DataTrackSubscribeOptions, buf: ByteBuffer) {
        FfiConverterUInt.write(value.`bufferSize`, buf)
    }
}
