/*
 * Converts TokenOptions to and from a ByteBuffer field by field, in a fixed order that read,
 * allocationSize and write must share. Each of the nine fields goes through an optional converter,
 * so any of them may be absent. The buffer carries no field names, only positions.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeTokenOptions : FfiConverterRustBuffer<TokenOptions> {
  override fun read(buf: ByteBuffer): TokenOptions {
    // Four fields (identity, name, metadata, sha256) use the same optional-string converter;
    // swapping two of these lines would still parse without error but would hand, for example, the
    // name bytes to identity.
    return TokenOptions(
      ttl = FfiConverterOptionalDuration.read(buf),
      videoGrants = FfiConverterOptionalTypeVideoGrants.read(buf),
      sipGrants = FfiConverterOptionalTypeSIPGrants.read(buf),
      identity = FfiConverterOptionalString.read(buf),
      name = FfiConverterOptionalString.read(buf),
      metadata = FfiConverterOptionalString.read(buf),
      attributes = FfiConverterOptionalMapStringString.read(buf),
      sha256 = FfiConverterOptionalString.read(buf),
      roomConfiguration = FfiConverterOptionalTypeRoomConfiguration.read(buf),
    )
  }

  /**
   * Each term depends on whether that field is set and on its content, so the total varies from
   * one value to the next.
   */
  override fun allocationSize(value: TokenOptions) =
    (FfiConverterOptionalDuration.allocationSize(value.ttl) +
      FfiConverterOptionalTypeVideoGrants.allocationSize(value.videoGrants) +
      FfiConverterOptionalTypeSIPGrants.allocationSize(value.sipGrants) +
      FfiConverterOptionalString.allocationSize(value.identity) +
      FfiConverterOptionalString.allocationSize(value.name) +
      FfiConverterOptionalString.allocationSize(value.metadata) +
      FfiConverterOptionalMapStringString.allocationSize(value.attributes) +
      FfiConverterOptionalString.allocationSize(value.sha256) +
      FfiConverterOptionalTypeRoomConfiguration.allocationSize(value.roomConfiguration))

  override fun write(value: TokenOptions, buf: ByteBuffer) {
    FfiConverterOptionalDuration.write(value.ttl, buf)
    FfiConverterOptionalTypeVideoGrants.write(value.videoGrants, buf)
    FfiConverterOptionalTypeSIPGrants.write(value.sipGrants, buf)
    FfiConverterOptionalString.write(value.identity, buf)
    FfiConverterOptionalString.write(value.name, buf)
    FfiConverterOptionalString.write(value.metadata, buf)
    FfiConverterOptionalMapStringString.write(value.attributes, buf)
    FfiConverterOptionalString.write(value.sha256, buf)
    FfiConverterOptionalTypeRoomConfiguration.write(value.roomConfiguration, buf)
  }
}
