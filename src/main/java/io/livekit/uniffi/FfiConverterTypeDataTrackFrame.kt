/*
 * Encodes a DataTrackFrame as its payload bytes followed by an optional unsigned timestamp, and
 * reads the two back in that order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeDataTrackFrame : FfiConverterRustBuffer<DataTrackFrame> {
    override fun read(buf: ByteBuffer): DataTrackFrame =
        DataTrackFrame(
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalULong.read(buf),
        )

    override fun allocationSize(value: DataTrackFrame): ULong =
        FfiConverterByteArray.allocationSize(value.payload) + FfiConverterOptionalULong.allocationSize(value.userTimestamp)

    override fun write(
        value: DataTrackFrame,
        buf: ByteBuffer,
    ) {
        FfiConverterByteArray.write(value.payload, buf)
        // userTimestamp is nullable and goes through the optional converter last, as read expects.
        FfiConverterOptionalULong.write(value.userTimestamp, buf)
    }
}
