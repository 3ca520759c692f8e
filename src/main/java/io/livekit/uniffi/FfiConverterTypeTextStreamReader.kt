/*
 * Passes a TextStreamReader across the boundary as a single Long handle: lower sends the handle
 * returned by uniffiCloneHandle, and lift wraps a received Long in a new reader. In a buffer the
 * handle takes the 8 bytes of one putLong.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeTextStreamReader : FfiConverter<TextStreamReader, Long> {
  override fun lower(value: TextStreamReader): Long {
    return value.uniffiCloneHandle()
  }

  override fun lift(value: Long): TextStreamReader {
    return TextStreamReader(UniffiWithHandle, value)
  }

  override fun read(buf: ByteBuffer): TextStreamReader {
    return lift(buf.getLong())
  }

  override fun allocationSize(value: TextStreamReader) = 8UL

  override fun write(value: TextStreamReader, buf: ByteBuffer) {
    buf.putLong(lower(value))
  }
}
