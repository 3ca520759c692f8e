/*
 * Serializes a LogForwardEntry into a RustBuffer byte stream field by field: level, target,
 * optional file, optional line, then message. The buffer holds only the encoded values one after
 * another, with no field names, so read, allocationSize and write must all visit the fields in
 * this one order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeLogForwardEntry: FfiConverterRustBuffer<LogForwardEntry> {
    override fun read(buf: ByteBuffer): LogForwardEntry {
        // The arguments are read in write's order. Swapping two reads would shift every later
        // field and decode garbage.
        return LogForwardEntry(
            FfiConverterTypeLogForwardLevel.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The size is the sum of each field's encoded size, so a buffer of this size holds exactly
     * what write puts.
     */
    override fun allocationSize(value: LogForwardEntry) = (
            FfiConverterTypeLogForwardLevel.allocationSize(value.level)
                    + FfiConverterString.allocationSize(value.target)
                    + FfiConverterOptionalString.allocationSize(value.file)
                    + FfiConverterOptionalUInt.allocationSize(value.line)
                    + FfiConverterString.allocationSize(value.message)
            )

    override fun write(value: LogForwardEntry, buf: ByteBuffer) {
        FfiConverterTypeLogForwardLevel.write(value.level, buf)
        FfiConverterString.write(value.target, buf)
        FfiConverterOptionalString.write(value.file, buf)
        FfiConverterOptionalUInt.write(value.line, buf)
        FfiConverterString.write(value.message, buf)
    }
}
