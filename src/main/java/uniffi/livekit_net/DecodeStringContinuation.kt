/*
 * Decodes the URL and header list from Rust buffers and awaits WsClient.connect. The Long is
 * passed as ULong with the same bits.
 */
package uniffi.livekit_net

import bindings.ConnectResult

internal suspend fun decodeStringContinuation(
    uniffiObj: WsClient,
    v: RustBuffer.ByValue,
    h: RustBuffer.ByValue,
    d: Long
): ConnectResult {
    // The URL buffer is freed even if decoding throws.
    val url = try {
        val byteArr = ByteArray(v.len.toInt())
        v.asByteBuffer()!!.get(byteArr)
        String(byteArr, Charsets.UTF_8)
    } finally {
        RustBuffer.free(v)
    }
    val headers = FfiConverterHelper.lift(FfiConverterList, h)
    return uniffiObj.connect(url, headers, d.toULong())
}
