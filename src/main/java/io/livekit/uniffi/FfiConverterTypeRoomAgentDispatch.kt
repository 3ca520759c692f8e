/*
 * Serializes RoomAgentDispatch into a ByteBuffer and back, field by field: read, allocationSize
 * and write each call the per-field converters in one fixed order, which is agentName, metadata,
 * restartPolicy, deployment, then attributes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeRoomAgentDispatch : FfiConverterRustBuffer<RoomAgentDispatch> {
    /**
     * No field tags are written, so each read consumes bytes at the current position; changing the
     * order here without the same change in write corrupts every field that follows.
     */
    override fun read(buf: ByteBuffer): RoomAgentDispatch {
        return RoomAgentDispatch(
            agentName = FfiConverterString.read(buf),
            metadata = FfiConverterString.read(buf),
            restartPolicy = FfiConverterInt.read(buf),
            deployment = FfiConverterString.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
        )
    }

    override fun allocationSize(value: RoomAgentDispatch) = (
            FfiConverterString.allocationSize(value.agentName) +
                    FfiConverterString.allocationSize(value.metadata) +
                    FfiConverterInt.allocationSize(value.restartPolicy) +
                    FfiConverterString.allocationSize(value.deployment) +
                    FfiConverterMapStringString.allocationSize(value.attributes)
            )

    override fun write(value: RoomAgentDispatch, buf: ByteBuffer) {
        FfiConverterString.write(value.agentName, buf)
        FfiConverterString.write(value.metadata, buf)
        FfiConverterInt.write(value.restartPolicy, buf)
        FfiConverterString.write(value.deployment, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
    }
}
