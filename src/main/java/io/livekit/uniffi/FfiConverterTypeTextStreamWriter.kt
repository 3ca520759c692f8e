/*
 * Passes a TextStreamWriter across the boundary as a single Long handle: lower sends the handle
 * returned by uniffiCloneHandle, and lift wraps a received Long in a new writer. In a buffer the
 * handle takes the 8 bytes of one putLong.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeTextStreamWriter : FfiConverter<TextStreamWriter, Long> {
  override fun lower(value: TextStreamWriter): Long {
    return value.uniffiCloneHandle()
  }

  override fun lift(value: Long): TextStreamWriter {
    return TextStreamWriter(UniffiWithHandle, value)
  }

  override fun read(buf: ByteBuffer): TextStreamWriter {
    return lift(buf.getLong())
  }

  override fun allocationSize(value: TextStreamWriter) = 8UL

  override fun write(value: TextStreamWriter, buf: ByteBuffer) {
    buf.putLong(lower(value))
  }
}
