/*
 * Serializes StreamTextOptions to and from a ByteBuffer as eleven untagged fields in a fixed
 * sequence, starting with topic, attributes and destinationIdentities and ending with
 * senderIdentity. read, allocationSize and write each walk that sequence with the matching
 * converter, so the three must change together. It uses the same converters as the
 * StreamByteOptions converter for its first four fields and its last two.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeStreamTextOptions: FfiConverterRustBuffer<StreamTextOptions> {
    /**
     * Some fields share an encoding: two SequenceString fields, destinationIdentities and
     * attachedStreamIds; three OptionalString fields, id, replyToStreamId and senderIdentity; and
     * two OptionalBoolean fields, generated and compress. Reordering fields that share an encoding
     * still decodes but swaps their contents.
     */
    override fun read(buf: ByteBuffer): StreamTextOptions {
        return StreamTextOptions(
            topic = FfiConverterString.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
            destinationIdentities = FfiConverterSequenceString.read(buf),
            id = FfiConverterOptionalString.read(buf),
            operationType = FfiConverterOptionalTypeOperationType.read(buf),
            version = FfiConverterOptionalInt.read(buf),
            replyToStreamId = FfiConverterOptionalString.read(buf),
            attachedStreamIds = FfiConverterSequenceString.read(buf),
            generated = FfiConverterOptionalBoolean.read(buf),
            compress = FfiConverterOptionalBoolean.read(buf),
            senderIdentity = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Each term mirrors one write call below, in the same order; a field added to write needs a
     * matching term here.
     */
    override fun allocationSize(value: StreamTextOptions) = (
            FfiConverterString.allocationSize(value.topic) +
                    FfiConverterMapStringString.allocationSize(value.attributes) +
                    FfiConverterSequenceString.allocationSize(value.destinationIdentities) +
                    FfiConverterOptionalString.allocationSize(value.id) +
                    FfiConverterOptionalTypeOperationType.allocationSize(value.operationType) +
                    FfiConverterOptionalInt.allocationSize(value.version) +
                    FfiConverterOptionalString.allocationSize(value.replyToStreamId) +
                    FfiConverterSequenceString.allocationSize(value.attachedStreamIds) +
                    FfiConverterOptionalBoolean.allocationSize(value.generated) +
                    FfiConverterOptionalBoolean.allocationSize(value.compress) +
                    FfiConverterOptionalString.allocationSize(value.senderIdentity)
            )

    /**
     * Each write advances buf's position, so the call order here is the byte layout that read
     * expects.
     */
    override fun write(value: StreamTextOptions, buf: ByteBuffer) {
        FfiConverterString.write(value.topic, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterSequenceString.write(value.destinationIdentities, buf)
        FfiConverterOptionalString.write(value.id, buf)
        FfiConverterOptionalTypeOperationType.write(value.operationType, buf)
        FfiConverterOptionalInt.write(value.version, buf)
        FfiConverterOptionalString.write(value.replyToStreamId, buf)
        FfiConverterSequenceString.write(value.attachedStreamIds, buf)
        FfiConverterOptionalBoolean.write(value.generated, buf)
        FfiConverterOptionalBoolean.write(value.compress, buf)
        FfiConverterOptionalString.write(value.senderIdentity, buf)
    }
}
