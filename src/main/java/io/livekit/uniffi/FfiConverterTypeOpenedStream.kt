/*
 * Serializes an OpenedStream as its identity string followed by an optional byte-stream reader and
 * an optional text-stream reader. read, allocationSize and write use this fixed order, because
 * nothing in the buffer marks where one field ends.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOpenedStream: FfiConverterRustBuffer<OpenedStream> {
    override fun read(buf: ByteBuffer): OpenedStream {
        // Reading out of write's order would misalign every field after the first mismatch.
        return OpenedStream(
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeByteStreamReader.read(buf),
            FfiConverterOptionalTypeTextStreamReader.read(buf),
        )
    }

    /**
     * The size is the identity's size plus the size of each optional reader, so it matches the
     * bytes that write emits.
     */
    override fun allocationSize(value: OpenedStream) = (
            FfiConverterString.allocationSize(value.identity)
                    + FfiConverterOptionalTypeByteStreamReader.allocationSize(value.byteReader)
                    + FfiConverterOptionalTypeTextStreamReader.allocationSize(value.textReader)
            )

    override fun write(value: OpenedStream, buf: ByteBuffer) {
        FfiConverterString.write(value.identity, buf)
        FfiConverterOptionalTypeByteStreamReader.write(value.byteReader, buf)
        FfiConverterOptionalTypeTextStreamReader.write(value.textReader, buf)
    }
}
