package uniffi.livekit_net

private suspend fun decodeBuffersContinuation(
  n: RustBuffer.ByValue,
  v: RustBuffer.ByValue,
  i: RustBuffer.ByValue,
  o: RustBuffer.ByValue,
) {
    // Each argument is lifted in order so the buffers are consumed, even though the results are
    // discarded.
    FfiConverterHelper.lift(FfiConverterRequestKind, n)
    try {
        val byteArr = ByteArray(v.len.toInt())
        v.asByteBuffer()!!.get(byteArr)
        String(byteArr, Charsets.UTF_8)
    } finally {
        // The string buffer is freed even when decoding throws.
        RustBuffer.free(v)
    }
    FfiConverterHelper.lift(FfiConverterList, i)
    FfiConverterHelper.lift(FfiConverterByteArray, o)
    // The call target is null at this point
    throw NullPointerException()
}
