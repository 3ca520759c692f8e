/*
 * Converts a TextStreamInfo record to and from a ByteBuffer by handing each of its twelve fields,
 * one after another, to that field's own converter. read, allocationSize and write all walk the
 * fields in the same fixed sequence. Nothing in the buffer marks where a field starts, so that
 * sequence is the whole format. allocationSize lets a caller size a buffer before write fills it.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeTextStreamInfo : FfiConverterRustBuffer<TextStreamInfo> {
  override fun read(buf: ByteBuffer): TextStreamInfo {
    // Kotlin evaluates named arguments in the order they are written here, so this order, not the
    // parameter names, decides which bytes each field consumes; moving one line shifts every field
    // after it.
    return TextStreamInfo(
      id = FfiConverterString.read(buf),
      topic = FfiConverterString.read(buf),
      timestampMs = FfiConverterLong.read(buf),
      totalLength = FfiConverterOptionalULong.read(buf),
      attributes = FfiConverterMapStringString.read(buf),
      mimeType = FfiConverterString.read(buf),
      operationType = FfiConverterTypeOperationType.read(buf),
      version = FfiConverterInt.read(buf),
      replyToStreamId = FfiConverterOptionalString.read(buf),
      attachedStreamIds = FfiConverterSequenceString.read(buf),
      generated = FfiConverterBoolean.read(buf),
      encryptionType = FfiConverterTypeEncryptionType.read(buf),
    )
  }

  /**
   * Sums the per-field sizes; the strings, the map and the string list make the total depend on
   * the value.
   */
  override fun allocationSize(value: TextStreamInfo) =
    (FfiConverterString.allocationSize(value.id) +
      FfiConverterString.allocationSize(value.topic) +
      FfiConverterLong.allocationSize(value.timestampMs) +
      FfiConverterOptionalULong.allocationSize(value.totalLength) +
      FfiConverterMapStringString.allocationSize(value.attributes) +
      FfiConverterString.allocationSize(value.mimeType) +
      FfiConverterTypeOperationType.allocationSize(value.operationType) +
      FfiConverterInt.allocationSize(value.version) +
      FfiConverterOptionalString.allocationSize(value.replyToStreamId) +
      FfiConverterSequenceString.allocationSize(value.attachedStreamIds) +
      FfiConverterBoolean.allocationSize(value.generated) +
      FfiConverterTypeEncryptionType.allocationSize(value.encryptionType))

  override fun write(value: TextStreamInfo, buf: ByteBuffer) {
    FfiConverterString.write(value.id, buf)
    FfiConverterString.write(value.topic, buf)
    FfiConverterLong.write(value.timestampMs, buf)
    FfiConverterOptionalULong.write(value.totalLength, buf)
    FfiConverterMapStringString.write(value.attributes, buf)
    FfiConverterString.write(value.mimeType, buf)
    FfiConverterTypeOperationType.write(value.operationType, buf)
    FfiConverterInt.write(value.version, buf)
    FfiConverterOptionalString.write(value.replyToStreamId, buf)
    FfiConverterSequenceString.write(value.attachedStreamIds, buf)
    FfiConverterBoolean.write(value.generated, buf)
    FfiConverterTypeEncryptionType.write(value.encryptionType, buf)
  }
}
