/*
 * Serializes a PolledOutgoingDataStreamManager by handing its manager and packets fields, in that
 * order, to their own converters.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypePolledOutgoingDataStreamManager: FfiConverterRustBuffer<PolledOutgoingDataStreamManager> {
    /**
     * Must read the fields in the same order as write, or each would be parsed with the wrong
     * converter.
     */
    override fun read(buf: ByteBuffer): PolledOutgoingDataStreamManager {
        return PolledOutgoingDataStreamManager(
            FfiConverterTypeOutgoingDataStreamManager.read(buf),
            FfiConverterTypeOutgoingPacketQueue.read(buf),
        )
    }

    /**
     * Space is the sum of both fields' sizes.
     */
    override fun allocationSize(value: PolledOutgoingDataStreamManager) = (
            FfiConverterTypeOutgoingDataStreamManager.allocationSize(value.`manager`) +
            FfiConverterTypeOutgoingPacketQueue.allocationSize(value.`packets`)
    )

    override fun write(value: PolledOutgoingDataStreamManager, buf: ByteBuffer) {
            FfiConverterTypeOutgoingDataStreamManager.write(value.`manager`, buf)
            FfiConverterTypeOutgoingPacketQueue.write(value.`packets`, buf)
    }
}
