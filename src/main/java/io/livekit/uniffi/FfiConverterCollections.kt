/*
 * Serializes lists and string maps into RustBuffers by handing each element to its own converter.
 * allocationSize computes exactly the byte count that write will produce, so a buffer can be sized
 * first: 4 bytes for the count plus every element's size. read takes the count and then exactly
 * that many elements in write's order, which leaves the buffer positioned just after the
 * collection.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

// Sequences: a 4-byte count, then the items; maps: a 4-byte count, then key and value pairs.

object FfiConverterSequenceString: FfiConverterRustBuffer<List<kotlin.String>> {
    override fun read(buf: ByteBuffer): List<kotlin.String> {
        // The count decides how many elements are read; an empty list is just a count of 0 and
        // occupies 4 bytes.
        val len = buf.getInt()
        return List<kotlin.String>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun allocationSize(value: List<kotlin.String>): ULong {
        val sizeForLength = 4UL
        // Each string's own size is summed, so variable-length items are sized one by one rather
        // than as the count times a fixed width.
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<kotlin.String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // Items are written in list order, which read restores because List(len) fills indices
        // from 0 upward.
        value.iterator().forEach {
            FfiConverterString.write(it, buf)
        }
    }
}

object FfiConverterSequenceTypeBytes: FfiConverterRustBuffer<List<kotlin.ByteArray>> {
    override fun read(buf: ByteBuffer): List<kotlin.ByteArray> {
        val len = buf.getInt()
        // Each ByteArray is read whole before the next begins, so the packets lowered for
        // onPacketsAvailable keep their order.
        return List<kotlin.ByteArray>(len) {
            FfiConverterByteArray.read(buf)
        }
    }

    override fun allocationSize(value: List<kotlin.ByteArray>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterByteArray.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<kotlin.ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterByteArray.write(it, buf)
        }
    }
}

object FfiConverterSequenceTypeClientCapability: FfiConverterRustBuffer<List<ClientCapability>> {
    override fun read(buf: ByteBuffer): List<ClientCapability> {
        val len = buf.getInt()
        return List<ClientCapability>(len) {
            // The layout is the same as the other lists; the element format belongs to
            // FfiConverterTypeClientCapability.
            FfiConverterTypeClientCapability.read(buf)
        }
    }

    override fun allocationSize(value: List<ClientCapability>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeClientCapability.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ClientCapability>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeClientCapability.write(it, buf)
        }
    }
}

object FfiConverterSequenceTypeRoomAgentDispatch: FfiConverterRustBuffer<List<RoomAgentDispatch>> {
    override fun read(buf: ByteBuffer): List<RoomAgentDispatch> {
        val len = buf.getInt()
        return List<RoomAgentDispatch>(len) {
            // The layout is the same; each element is read by FfiConverterTypeRoomAgentDispatch.
            FfiConverterTypeRoomAgentDispatch.read(buf)
        }
    }

    override fun allocationSize(value: List<RoomAgentDispatch>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeRoomAgentDispatch.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RoomAgentDispatch>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeRoomAgentDispatch.write(it, buf)
        }
    }
}

object FfiConverterMapStringString: FfiConverterRustBuffer<Map<kotlin.String, kotlin.String>> {
    override fun read(buf: ByteBuffer): Map<kotlin.String, kotlin.String> {
        val len = buf.getInt()
        // buildMap takes len as a capacity hint. If a key repeats, the later value replaces the
        // earlier one, so the map can end up with fewer than len entries.
        return buildMap<kotlin.String, kotlin.String>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterString.read(buf)
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<kotlin.String, kotlin.String>): ULong {
        val spaceForMapSize = 4UL
        // Each entry adds its key's size plus its value's size, so an empty map costs only the 4
        // count bytes.
        val spaceForChildren = value.entries.sumOf { (k, v) ->
            FfiConverterString.allocationSize(k) + FfiConverterString.allocationSize(v)
        }
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<kotlin.String, kotlin.String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            // Each entry is written key then value in the map's iteration order, which matches the
            // pairwise reads in read.
            FfiConverterString.write(v, buf)
        }
    }
}
