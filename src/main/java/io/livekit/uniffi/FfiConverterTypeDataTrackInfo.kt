/*
 * Encodes a DataTrackInfo as five fields in a fixed order: sid, name, the usesE2ee flag, an
 * optional schema id and an optional frame encoding, and decodes them in that same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeDataTrackInfo : FfiConverterRustBuffer<DataTrackInfo> {
    /**
     * Constructor arguments are evaluated in order, so each read takes the next field from buf by
     * position.
     */
    override fun read(buf: ByteBuffer): DataTrackInfo =
        DataTrackInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeDataTrackSchemaId.read(buf),
            FfiConverterOptionalTypeDataTrackFrameEncoding.read(buf),
        )

    /**
     * The total is the sum of the five field sizes, matching what write emits.
     */
    override fun allocationSize(value: DataTrackInfo): ULong =
        FfiConverterString.allocationSize(value.`sid`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterBoolean.allocationSize(value.`usesE2ee`) +
            FfiConverterOptionalTypeDataTrackSchemaId.allocationSize(value.`schema`) +
            FfiConverterOptionalTypeDataTrackFrameEncoding.allocationSize(value.`frameEncoding`)

    override fun write(
        value: DataTrackInfo,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.`sid`, buf)
        FfiConverterString.write(value.`name`, buf)
        FfiConverterBoolean.write(value.`usesE2ee`, buf)
        FfiConverterOptionalTypeDataTrackSchemaId.write(value.`schema`, buf)
        FfiConverterOptionalTypeDataTrackFrameEncoding.write(value.`frameEncoding`, buf)
    }
}
