/*
 * Moves a ULong across as a signed Long with the same 64 bits, so 18446744073709551615u lowers to
 * -1 and lifts back unchanged; a buffer holds it in 8 bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterULong : FfiConverter<ULong, Long> {
  override fun lift(value: Long): ULong {
    return value.toULong()
  }

  override fun read(buf: ByteBuffer): ULong {
    return lift(buf.getLong())
  }

  override fun lower(value: ULong): Long {
    return value.toLong()
  }

  override fun allocationSize(value: ULong) = 8UL

  override fun write(value: ULong, buf: ByteBuffer) {
    buf.putLong(value.toLong())
  }
}
