/*
 * Runs a suspending action and completes through one path. A normal return goes to onSuccess; when
 * any Exception escapes, callback gets a code 2 status holding the exception's toString text.
 */
package uniffi.livekit_net

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

private suspend fun ffiAsyncErrorContinuation(
	function: suspend () -> Unit,
	callback: ForeignFutureVoidCompletion,
    onSuccess: ForeignFutureVoidSuccessCompletion,
) {
	val result = try {
		function()
	} catch(e: Exception) {
		val status = UniffiRustCallStatus.ByValue().also {
			// Unexpected errors carry the exception text as raw UTF-8 bytes
			val encoder = Charsets.UTF_8.newEncoder()
			// REPORT makes encode throw on malformed input rather than substitute a replacement.
			encoder.onMalformedInput(CodingErrorAction.REPORT)
			val byteBuf = encoder.encode(CharBuffer.wrap(e.toString()))
			val errorBuf = RustBuffer.alloc(byteBuf.limit().toLong())
			errorBuf.asByteBuffer()!!.put(byteBuf)
			it.code = 2.toByte()
			it.error_buf = errorBuf
		}

		callback(status)

        return
	}
	onSuccess(result)
}
