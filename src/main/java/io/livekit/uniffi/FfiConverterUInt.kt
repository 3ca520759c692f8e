/*
 * Moves a UInt across as a signed Int with the same 32 bits, so 4294967295u lowers to -1 and lifts
 * back unchanged; a buffer holds it in 4 bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterUInt : FfiConverter<UInt, Int> {
  override fun lift(value: Int): UInt {
    return value.toUInt()
  }

  override fun read(buf: ByteBuffer): UInt {
    return lift(buf.getInt())
  }

  override fun lower(value: UInt): Int {
    return value.toInt()
  }

  override fun allocationSize(value: UInt) = 4UL

  override fun write(value: UInt, buf: ByteBuffer) {
    buf.putInt(value.toInt())
  }
}
