/*
 * Encodes a Claims value into a ByteBuffer and decodes it back by handing each of its eleven
 * fields to that field's converter in a fixed order. read, allocationSize and write must list the
 * fields in the same sequence, because fields are read back by position, not by name.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeClaims : FfiConverterRustBuffer<Claims> {
    /**
     * Arguments are evaluated left to right, so each read takes the next field from buf; the
     * constructor's parameter order must match the write order below, exp first and
     * roomConfiguration last.
     */
    override fun read(buf: ByteBuffer): Claims =
        Claims(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeVideoGrants.read(buf),
            FfiConverterTypeSIPGrants.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterMapStringString.read(buf),
            FfiConverterOptionalTypeRoomConfiguration.read(buf),
        )

    /**
     * Gives the byte count that write produces, as the sum of each field's own encoded size; a
     * field added to write must be added here too.
     */
    override fun allocationSize(value: Claims): ULong =
        FfiConverterULong.allocationSize(value.exp) +
            FfiConverterString.allocationSize(value.iss) +
            FfiConverterULong.allocationSize(value.nbf) +
            FfiConverterString.allocationSize(value.sub) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterTypeVideoGrants.allocationSize(value.video) +
            FfiConverterTypeSIPGrants.allocationSize(value.sip) +
            FfiConverterString.allocationSize(value.sha256) +
            FfiConverterString.allocationSize(value.metadata) +
            FfiConverterMapStringString.allocationSize(value.attributes) +
            FfiConverterOptionalTypeRoomConfiguration.allocationSize(value.roomConfiguration)

    override fun write(
        value: Claims,
        buf: ByteBuffer,
    ) {
        FfiConverterULong.write(value.exp, buf)
        FfiConverterString.write(value.iss, buf)
        FfiConverterULong.write(value.nbf, buf)
        FfiConverterString.write(value.sub, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterTypeVideoGrants.write(value.video, buf)
        FfiConverterTypeSIPGrants.write(value.sip, buf)
        FfiConverterString.write(value.sha256, buf)
        FfiConverterString.write(value.metadata, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterOptionalTypeRoomConfiguration.write(value.roomConfiguration, buf)
    }
}
