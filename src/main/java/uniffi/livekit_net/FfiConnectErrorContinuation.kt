/*
 * Awaits the action and passes its value to onSuccess. On an Exception it builds a status for
 * callback instead: code 1 with the lowered CallbackException, otherwise code 2 with the exception
 * text.
 */
package uniffi.livekit_net

import bindings.CallbackException
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

internal suspend fun<T> ffiConnectErrorContinuation(
	function: suspend () -> T,
	callback: (UniffiRustCallStatus.ByValue) -> Unit,
   onSuccess: (T) -> Unit) {
	val result = try {
		function()
	} catch(e: Exception) {
		val status = UniffiRustCallStatus.ByValue().also {
			if (e is CallbackException) {
				it.code = 1.toByte()
				it.error_buf = FfiConverterHelper.lowerIntoRustBuffer(FfiConverterThrowable, e)
			} else {
				// Unexpected errors carry the exception text as raw UTF-8 bytes
				val encoder = Charsets.UTF_8.newEncoder()
				encoder.onMalformedInput(CodingErrorAction.REPORT)
				val byteBuf = encoder.encode(CharBuffer.wrap(e.toString()))
				// The buffer is sized by encoded bytes, not chars, so each "é" in the text takes 2
				// bytes.
				val errorBuf = RustBuffer.alloc(byteBuf.limit().toLong())
				errorBuf.asByteBuffer()!!.put(byteBuf)
				it.code = 2.toByte()
				it.error_buf = errorBuf
			}
		}

		callback(status)
        return
	}
	onSuccess(result)
}
