/*
 * Holds the plain records and enums exchanged with the native library, plus buffer converters for
 * two of the records. A converter reads fields by passing them positionally to the constructor,
 * writes them in the same sequence and sums their sizes, with no tags or field names in the
 * buffer. Read, write, allocationSize and the record's property order must therefore change
 * together. A mismatch shifts every later field instead of failing at once.
 */
package io.livekit.uniffi

import app.crypto.DataTrackSchemaEncoding
import datatrack.DataTrackFrameEncoding

// Records of the livekit_uniffi API; fields in wire order.

data class VideoGrants(
    var roomCreate: Boolean,
    var roomList: Boolean,
    var roomRecord: Boolean,
    var roomAdmin: Boolean,
    var roomJoin: Boolean,
    var room: String,
    var destinationRoom: String,
    var canPublish: Boolean,
    var canSubscribe: Boolean,
    var canPublishData: Boolean,
    var canPublishSources: List<String>,
    var canUpdateOwnMetadata: Boolean,
    var ingressAdmin: Boolean,
    var hidden: Boolean,
    var recorder: Boolean,
)

data class SipGrants(
    var admin: Boolean,
    var call: Boolean,
)

data class RoomConfiguration(
    var name: String,
    var emptyTimeout: UInt,
    var departureTimeout: UInt,
    var maxParticipants: UInt,
    var metadata: String,
    var minPlayoutDelay: UInt,
    var maxPlayoutDelay: UInt,
    var syncStreams: Boolean,
    var agents: List<RoomAgentDispatch>,
)

/**
 * Nests a VideoGrants and a SipGrants by value; only roomConfiguration may be null.
 */
data class Claims(
    var exp: ULong,
    var iss: String,
    var nbf: ULong,
    var sub: String,
    var name: String,
    var video: VideoGrants,
    var sip: SipGrants,
    var sha256: String,
    var metadata: String,
    var attributes: Map<String, String>,
    var roomConfiguration: RoomConfiguration?,
)

/**
 * Every property defaults to null, so a caller names only the options it sets, and TokenOptions()
 * with no arguments is valid.
 */
data class TokenOptions(
    var ttl: java.time.Duration? = null,
    var videoGrants: VideoGrants? = null,
    var sipGrants: SipGrants? = null,
    var identity: String? = null,
    var name: String? = null,
    var metadata: String? = null,
    var attributes: Map<String, String>? = null,
    var sha256: String? = null,
    var roomConfiguration: RoomConfiguration? = null,
)

data class ApiCredentials(
    var key: String,
    var secret: String,
)

data class ByteStreamInfo(
    var id: String,
    var topic: String,
    var timestampMs: Long,
    var totalLength: ULong?,
    var attributes: Map<String, String>,
    var mimeType: String,
    var name: String,
    var encryptionType: EncryptionType,
)

data class TextStreamInfo(
    var id: String,
    var topic: String,
    var timestampMs: Long,
    var totalLength: ULong?,
    var attributes: Map<String, String>,
    var mimeType: String,
    var operationType: OperationType,
    var version: Int,
    var replyToStreamId: String?,
    var attachedStreamIds: List<String>,
    var generated: Boolean,
    var encryptionType: EncryptionType,
)

/**
 * destinationIdentities defaults to an empty list, but the properties after it have no defaults,
 * so it can be left out only when the later arguments are passed by name.
 */
data class StreamByteOptions(
    var topic: String,
    var attributes: Map<String, String>,
    var destinationIdentities: List<String> = listOf(),
    var id: String?,
    var mimeType: String?,
    var name: String?,
    var totalLength: ULong?,
    var compress: Boolean?,
    var senderIdentity: String?,
)

/**
 * The same rule as StreamByteOptions holds: both list defaults can be skipped only with named
 * arguments, since the properties around them have no defaults.
 */
data class StreamTextOptions(
    var topic: String,
    var attributes: Map<String, String>,
    var destinationIdentities: List<String> = listOf(),
    var id: String?,
    var operationType: OperationType?,
    var version: Int?,
    var replyToStreamId: String?,
    var attachedStreamIds: List<String> = listOf(),
    var generated: Boolean?,
    var compress: Boolean?,
    var senderIdentity: String?,
)

data class ClosedStream(
    var streamId: String,
    var identity: String,
)

data class DataTrackFrame(
    var payload: ByteArray,
    var userTimestamp: ULong?,
)

data class DataTrackInfo(
    var sid: String,
    var name: String,
    var usesE2ee: Boolean,
    var schema: DataTrackSchemaId?,
    var frameEncoding: DataTrackFrameEncoding?,
)

data class DataTrackSchemaId(
    var name: String,
    var encoding: DataTrackSchemaEncoding,
)

data class DataTrackOptions(
    var name: String,
    var schema: DataTrackSchemaId? = null,
    var frameEncoding: DataTrackFrameEncoding? = null,
)

data class DataTrackSubscribeOptions(
    var bufferSize: UInt,
)

enum class EncryptionType {
    NONE,
    GCM,
    CUSTOM;
}

enum class ClientCapability {
    UNUSED,
    PACKET_TRAILER,
    COMPRESSION_DEFLATE_RAW;
}

/**
 * Reads key then secret, each as a 4-byte length followed by its UTF-8 bytes.
 */
public object FfiConverterTypeApiCredentials : FfiConverterRustBuffer<ApiCredentials> {
    override fun read(buf: java.nio.ByteBuffer): ApiCredentials {
        return ApiCredentials(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * Gives an upper bound, not the exact size: key "abc" and secret "xy" count (4 + 9) + (4 + 6)
     * = 23 bytes, while write uses 4 + 3 + 4 + 2 = 13.
     */
    override fun allocationSize(value: ApiCredentials) = (
        FfiConverterString.allocationSize(value.key) +
            FfiConverterString.allocationSize(value.secret)
    )

    /**
     * The order must match read; swapping these lines would hand the secret back as the key.
     */
    override fun write(value: ApiCredentials, buf: java.nio.ByteBuffer) {
        FfiConverterString.write(value.key, buf)
        FfiConverterString.write(value.secret, buf)
    }
}

/**
 * Converts the eight ByteStreamInfo fields, mixing fixed-size, string, optional, map and enum
 * encodings in one buffer.
 */
public object FfiConverterTypeByteStreamInfo : FfiConverterRustBuffer<ByteStreamInfo> {
    override fun read(buf: java.nio.ByteBuffer): ByteStreamInfo {
        // Arguments are positional, so this read order is the record's property order. Swapping
        // two String properties such as mimeType and name would silently give each the other's
        // bytes.
        return ByteStreamInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterMapStringString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeEncryptionType.read(buf),
        )
    }

    /**
     * Each string adds 4 + 3 × its length, so the total can exceed what is written.
     * lowerIntoRustBuffer records the written position as len, so the slack is never read.
     */
    override fun allocationSize(value: ByteStreamInfo) = (
        FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.topic) +
            FfiConverterLong.allocationSize(value.timestampMs) +
            FfiConverterOptionalULong.allocationSize(value.totalLength) +
            FfiConverterMapStringString.allocationSize(value.attributes) +
            FfiConverterString.allocationSize(value.mimeType) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterTypeEncryptionType.allocationSize(value.encryptionType)
    )

    /**
     * Must mirror read exactly; the timestamp always takes 8 bytes, and the encryption type is
     * written last.
     */
    override fun write(value: ByteStreamInfo, buf: java.nio.ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.topic, buf)
        FfiConverterLong.write(value.timestampMs, buf)
        FfiConverterOptionalULong.write(value.totalLength, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterString.write(value.mimeType, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterTypeEncryptionType.write(value.encryptionType, buf)
    }
}
