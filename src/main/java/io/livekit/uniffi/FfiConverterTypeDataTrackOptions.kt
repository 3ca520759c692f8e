/*
 * Serializes DataTrackOptions to and from a byte buffer as three fields in a fixed order: the name
 * string, the optional schema id and the optional frame encoding. The stream has no field markers,
 * so read, write and allocationSize must all visit the fields in this order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackOptions: FfiConverterRustBuffer<DataTrackOptions> {
    override fun read(buf: ByteBuffer): DataTrackOptions {
        return DataTrackOptions(
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeDataTrackSchemaId.read(buf),
            FfiConverterOptionalTypeDataTrackFrameEncoding.read(buf),
        )
    }

    /**
     * The size is the sum of the three field sizes, matching exactly what write emits.
     */
    override fun allocationSize(value: DataTrackOptions) = (
            FfiConverterString.allocationSize(value.`name`)
                    + FfiConverterOptionalTypeDataTrackSchemaId.allocationSize(value.`schema`)
                    + FfiConverterOptionalTypeDataTrackFrameEncoding.allocationSize(value.`frameEncoding`)
            )

    override fun write(value: DataTrackOptions, buf: ByteBuffer) {
        FfiConverterString.write(value.`name`, buf)
        FfiConverterOptionalTypeDataTrackSchemaId.write(value.`schema`, buf)
        FfiConverterOptionalTypeDataTrackFrameEncoding.write(value.`frameEncoding`, buf)
    }
}
