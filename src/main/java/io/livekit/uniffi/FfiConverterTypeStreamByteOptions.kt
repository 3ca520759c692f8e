/*
 * Moves StreamByteOptions through a ByteBuffer as nine fields written back to back with no tags:
 * topic, the attributes map, the destination identity list, then six optional values. read,
 * allocationSize and write name the fields in the same order, and that shared order is all a
 * reader has to tell where one field ends and the next begins.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeStreamByteOptions: FfiConverterRustBuffer<StreamByteOptions> {
    /**
     * The four OptionalString reads share one encoding, so swapping two of them, e.g. id and name,
     * still decodes without error but puts each value in the other's field.
     */
    override fun read(buf: ByteBuffer): StreamByteOptions {
        return StreamByteOptions(
            topic = FfiConverterString.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
            destinationIdentities = FfiConverterSequenceString.read(buf),
            id = FfiConverterOptionalString.read(buf),
            mimeType = FfiConverterOptionalString.read(buf),
            name = FfiConverterOptionalString.read(buf),
            totalLength = FfiConverterOptionalULong.read(buf),
            compress = FfiConverterOptionalBoolean.read(buf),
            senderIdentity = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Each term mirrors one write call below, so a field added to write needs its term here too.
     */
    override fun allocationSize(value: StreamByteOptions) = (
            FfiConverterString.allocationSize(value.topic) +
                    FfiConverterMapStringString.allocationSize(value.attributes) +
                    FfiConverterSequenceString.allocationSize(value.destinationIdentities) +
                    FfiConverterOptionalString.allocationSize(value.id) +
                    FfiConverterOptionalString.allocationSize(value.mimeType) +
                    FfiConverterOptionalString.allocationSize(value.name) +
                    FfiConverterOptionalULong.allocationSize(value.totalLength) +
                    FfiConverterOptionalBoolean.allocationSize(value.compress) +
                    FfiConverterOptionalString.allocationSize(value.senderIdentity)
            )

    override fun write(value: StreamByteOptions, buf: ByteBuffer) {
        FfiConverterString.write(value.topic, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterSequenceString.write(value.destinationIdentities, buf)
        FfiConverterOptionalString.write(value.id, buf)
        FfiConverterOptionalString.write(value.mimeType, buf)
        FfiConverterOptionalString.write(value.name, buf)
        FfiConverterOptionalULong.write(value.totalLength, buf)
        FfiConverterOptionalBoolean.write(value.compress, buf)
        FfiConverterOptionalString.write(value.senderIdentity, buf)
    }
}
