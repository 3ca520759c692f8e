/*
 * Rebuilds a request from four Rust-owned buffers and awaits HttpClient.request with it. The
 * method kind, headers and body go through converters, while the URL is decoded inline.
 */
package uniffi.livekit_net

import ws.connection.HttpResponse

internal suspend fun decodeBuffersContinuation(
  uniffiObj: HttpClient,
  n: RustBuffer.ByValue,
  v: RustBuffer.ByValue,
  i: RustBuffer.ByValue,
  o: RustBuffer.ByValue,
): HttpResponse {
    // Each argument is lifted in order, so every buffer is consumed.
    val method = FfiConverterHelper.lift(FfiConverterRequestKind, n)
    // The URL buffer is freed in finally, even if decoding throws.
    val url = try {
        val byteArr = ByteArray(v.len.toInt())
        v.asByteBuffer()!!.get(byteArr)
        String(byteArr, Charsets.UTF_8)
    } finally {
        RustBuffer.free(v)
    }
    val headers = FfiConverterHelper.lift(FfiConverterList, i)
    val body = FfiConverterHelper.lift(FfiConverterByteArray, o)
    return uniffiObj.request(method, url, headers, body)
}
