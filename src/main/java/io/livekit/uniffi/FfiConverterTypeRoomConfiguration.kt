/*
 * Encodes a RoomConfiguration into a ByteBuffer and decodes it back by chaining the converters for
 * its nine fields, ending with the RoomAgentDispatch list handled by
 * FfiConverterSequenceTypeRoomAgentDispatch. allocationSize adds up the sizes of what write
 * produces, and read must consume the fields in the same order that write emits them.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeRoomConfiguration: FfiConverterRustBuffer<RoomConfiguration> {
    /**
     * The named arguments only label the constructor fields; the order of the read calls decides
     * which bytes go where, e.g. the three UInt reads fill emptyTimeout, departureTimeout and
     * maxParticipants strictly by position.
     */
    override fun read(buf: ByteBuffer): RoomConfiguration {
        return RoomConfiguration(
            name = FfiConverterString.read(buf),
            emptyTimeout = FfiConverterUInt.read(buf),
            departureTimeout = FfiConverterUInt.read(buf),
            maxParticipants = FfiConverterUInt.read(buf),
            metadata = FfiConverterString.read(buf),
            minPlayoutDelay = FfiConverterUInt.read(buf),
            maxPlayoutDelay = FfiConverterUInt.read(buf),
            syncStreams = FfiConverterBoolean.read(buf),
            agents = FfiConverterSequenceTypeRoomAgentDispatch.read(buf),
        )
    }

    /**
     * The total is the sum of each field's size, so a field added to read and write but left out
     * here would make the total too small.
     */
    override fun allocationSize(value: RoomConfiguration) = (
            FfiConverterString.allocationSize(value.name) +
                    FfiConverterUInt.allocationSize(value.emptyTimeout) +
                    FfiConverterUInt.allocationSize(value.departureTimeout) +
                    FfiConverterUInt.allocationSize(value.maxParticipants) +
                    FfiConverterString.allocationSize(value.metadata) +
                    FfiConverterUInt.allocationSize(value.minPlayoutDelay) +
                    FfiConverterUInt.allocationSize(value.maxPlayoutDelay) +
                    FfiConverterBoolean.allocationSize(value.syncStreams) +
                    FfiConverterSequenceTypeRoomAgentDispatch.allocationSize(value.agents)
            )

    override fun write(value: RoomConfiguration, buf: ByteBuffer) {
        FfiConverterString.write(value.name, buf)
        FfiConverterUInt.write(value.emptyTimeout, buf)
        FfiConverterUInt.write(value.departureTimeout, buf)
        FfiConverterUInt.write(value.maxParticipants, buf)
        FfiConverterString.write(value.metadata, buf)
        FfiConverterUInt.write(value.minPlayoutDelay, buf)
        FfiConverterUInt.write(value.maxPlayoutDelay, buf)
        FfiConverterBoolean.write(value.syncStreams, buf)
        FfiConverterSequenceTypeRoomAgentDispatch.write(value.agents, buf)
    }
}
