/*
 * Runs a suspending action and reports to one completion. A CallbackException is lowered through
 * FfiConverterThrowable with code 1. Any other Exception is sent as its toString text in UTF-8
 * with code 2.
 */
package uniffi.livekit_net

import bindings.CallbackException
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

internal suspend fun<T> ffiCallErrorContinuation(
	function: suspend () -> T,
	callback: (UniffiRustCallStatus.ByValue) -> Unit,
   onSuccess: (T) -> Unit
) {
	val result = try {
		function()
	} catch (e: Exception) {
		val status = UniffiRustCallStatus.ByValue().also {
			if (e is CallbackException) {
				it.code = 1.toByte()
				it.error_buf = FfiConverterHelper.lowerIntoRustBuffer(FfiConverterThrowable, e)
			} else {
				// Unexpected errors carry the exception text as raw UTF-8 bytes
				val encoder = Charsets.UTF_8.newEncoder()
				encoder.onMalformedInput(CodingErrorAction.REPORT)
				val byteBuf = encoder.encode(CharBuffer.wrap(e.toString()))
				val errorBuf = RustBuffer.alloc(byteBuf.limit().toLong())
				errorBuf.asByteBuffer()!!.put(byteBuf)
				it.code = 2.toByte()
				it.error_buf = errorBuf
			}
		}
		callback(status)
        // Returning skips onSuccess, so a failure never also reports success.
        return
	}
	onSuccess(result)
}
