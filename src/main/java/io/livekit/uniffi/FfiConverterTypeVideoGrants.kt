/*
 * Converts VideoGrants to and from a ByteBuffer by delegating each of its fifteen fields, in one
 * fixed order, to a Boolean, String or string-list converter. Twelve of the fields are Booleans,
 * so read, allocationSize and write must keep exactly the same sequence. The buffer holds only
 * positions, and swapping two adjacent Boolean lines would not fail; it would silently move one
 * permission onto another field.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeVideoGrants : FfiConverterRustBuffer<VideoGrants> {
  override fun read(buf: ByteBuffer): VideoGrants {
    return VideoGrants(
      roomCreate = FfiConverterBoolean.read(buf),
      roomList = FfiConverterBoolean.read(buf),
      roomRecord = FfiConverterBoolean.read(buf),
      roomAdmin = FfiConverterBoolean.read(buf),
      roomJoin = FfiConverterBoolean.read(buf),
      room = FfiConverterString.read(buf),
      destinationRoom = FfiConverterString.read(buf),
      canPublish = FfiConverterBoolean.read(buf),
      canSubscribe = FfiConverterBoolean.read(buf),
      canPublishData = FfiConverterBoolean.read(buf),
      canPublishSources = FfiConverterSequenceString.read(buf),
      canUpdateOwnMetadata = FfiConverterBoolean.read(buf),
      ingressAdmin = FfiConverterBoolean.read(buf),
      hidden = FfiConverterBoolean.read(buf),
      recorder = FfiConverterBoolean.read(buf),
    )
  }

  /**
   * Each Boolean adds a fixed size, while the two strings and canPublishSources make the total
   * vary with the value.
   */
  override fun allocationSize(value: VideoGrants) =
    (FfiConverterBoolean.allocationSize(value.roomCreate) +
      FfiConverterBoolean.allocationSize(value.roomList) +
      FfiConverterBoolean.allocationSize(value.roomRecord) +
      FfiConverterBoolean.allocationSize(value.roomAdmin) +
      FfiConverterBoolean.allocationSize(value.roomJoin) +
      FfiConverterString.allocationSize(value.room) +
      FfiConverterString.allocationSize(value.destinationRoom) +
      FfiConverterBoolean.allocationSize(value.canPublish) +
      FfiConverterBoolean.allocationSize(value.canSubscribe) +
      FfiConverterBoolean.allocationSize(value.canPublishData) +
      FfiConverterSequenceString.allocationSize(value.canPublishSources) +
      FfiConverterBoolean.allocationSize(value.canUpdateOwnMetadata) +
      FfiConverterBoolean.allocationSize(value.ingressAdmin) +
      FfiConverterBoolean.allocationSize(value.hidden) +
      FfiConverterBoolean.allocationSize(value.recorder))

  override fun write(value: VideoGrants, buf: ByteBuffer) {
    FfiConverterBoolean.write(value.roomCreate, buf)
    FfiConverterBoolean.write(value.roomList, buf)
    FfiConverterBoolean.write(value.roomRecord, buf)
    FfiConverterBoolean.write(value.roomAdmin, buf)
    FfiConverterBoolean.write(value.roomJoin, buf)
    // room and destinationRoom use the plain string converter, not an optional one, so both are
    // written unconditionally; their lengths decide where canPublish starts when the buffer is
    // read.
    FfiConverterString.write(value.room, buf)
    FfiConverterString.write(value.destinationRoom, buf)
    FfiConverterBoolean.write(value.canPublish, buf)
    FfiConverterBoolean.write(value.canSubscribe, buf)
    FfiConverterBoolean.write(value.canPublishData, buf)
    // canPublishSources is the only list field, so the four Booleans after it are read only once
    // the whole list has been consumed.
    FfiConverterSequenceString.write(value.canPublishSources, buf)
    FfiConverterBoolean.write(value.canUpdateOwnMetadata, buf)
    FfiConverterBoolean.write(value.ingressAdmin, buf)
    FfiConverterBoolean.write(value.hidden, buf)
    FfiConverterBoolean.write(value.recorder, buf)
  }
}
