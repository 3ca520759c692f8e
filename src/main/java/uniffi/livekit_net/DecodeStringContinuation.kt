package uniffi.livekit_net

private suspend fun decodeStringContinuation(
    v: RustBuffer.ByValue,
    h: RustBuffer.ByValue,
    d: Long
) {
    try {
        val byteArr = ByteArray(v.len.toInt())
        v.asByteBuffer()!!.get(byteArr)
        String(byteArr, Charsets.UTF_8)
    } finally {
        // Freed in finally so the Rust buffer is released even if decoding fails.
        RustBuffer.free(v)
    }
    FfiConverterHelper.lift(FfiConverterList, h)
    // The call target is null at this point
    throw NullPointerException()
}
