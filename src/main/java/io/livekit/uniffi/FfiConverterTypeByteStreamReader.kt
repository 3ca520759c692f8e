/*
 * Moves a ByteStreamReader across the boundary as a 64-bit handle, which takes 8 bytes inside a
 * buffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeByteStreamReader : FfiConverter<ByteStreamReader, Long> {
  override fun lower(value: ByteStreamReader): Long {
    // Clones the handle, so Rust holds a separate reference while this wrapper keeps its own.
    return value.uniffiCloneHandle()
  }

  override fun lift(value: Long): ByteStreamReader {
    return ByteStreamReader(UniffiWithHandle, value)
  }

  override fun read(buf: ByteBuffer): ByteStreamReader {
    return lift(buf.getLong())
  }

  override fun allocationSize(value: ByteStreamReader) = 8UL

  override fun write(value: ByteStreamReader, buf: ByteBuffer) {
    buf.putLong(lower(value))
  }
}
