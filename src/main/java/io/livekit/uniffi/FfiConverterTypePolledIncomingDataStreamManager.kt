/*
 * Serializes a PolledIncomingDataStreamManager by handing its manager and streams fields, in that
 * order, to their own converters.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypePolledIncomingDataStreamManager: FfiConverterRustBuffer<PolledIncomingDataStreamManager> {
    /**
     * Reads the fields in the order write puts them, since swapping either side would misread the
     * buffer.
     */
    override fun read(buf: ByteBuffer): PolledIncomingDataStreamManager {
        return PolledIncomingDataStreamManager(
            FfiConverterTypeIncomingDataStreamManager.read(buf),
            FfiConverterTypeIncomingStreamQueue.read(buf),
        )
    }

    /**
     * Space is the sum of both fields' sizes.
     */
    override fun allocationSize(value: PolledIncomingDataStreamManager) = (
            FfiConverterTypeIncomingDataStreamManager.allocationSize(value.`manager`) +
            FfiConverterTypeIncomingStreamQueue.allocationSize(value.`streams`)
    )

    override fun write(value: PolledIncomingDataStreamManager, buf: ByteBuffer) {
            FfiConverterTypeIncomingDataStreamManager.write(value.`manager`, buf)
            FfiConverterTypeIncomingStreamQueue.write(value.`streams`, buf)
    }
}
