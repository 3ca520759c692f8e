/*
 * Lifts a RustBuffer into a ByteArray through FfiConverterByteArray.
 */
package uniffi.livekit_net

internal object RustBufferToBytesFunction : (RustBuffer.ByValue) -> ByteArray {
    override fun invoke(buf: RustBuffer.ByValue): ByteArray = FfiConverterHelper.lift(FfiConverterByteArray, buf)
}
