/*
 * Encodes a ClosedStream as its streamId string followed by its identity string, and decodes the
 * two in that same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeClosedStream : FfiConverterRustBuffer<ClosedStream> {
    override fun read(buf: ByteBuffer): ClosedStream =
        ClosedStream(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )

    /**
     * The size is the two string sizes added together, with no extra header bytes.
     */
    override fun allocationSize(value: ClosedStream): ULong = FfiConverterString.allocationSize(value.streamId) + FfiConverterString.allocationSize(value.identity)

    override fun write(
        value: ClosedStream,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.streamId, buf)
        FfiConverterString.write(value.identity, buf)
    }
}
