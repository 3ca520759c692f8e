/*
 * Turns the status a native call fills in into Kotlin control flow: success returns, an error
 * status is lifted by the caller's handler, and a panic or unknown code becomes an
 * InternalException. libraryName reads the override system property on each access and falls back
 * to livekit_uniffi.
 */
package uniffi.livekit_datatrack

import errors.InternalException
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

internal object RustCallChecker {
    // Get the library name with consideration for library overrides
    internal val libraryName: String
        get() {
            return synchronized(RustCallChecker::class.java) {
                System.getProperty("uniffi.component.livekit_datatrack.libraryOverride") ?: "livekit_uniffi"
            }
        }

    // Check the call status and throw an exception if the call failed
    internal fun <E : Throwable> checkCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
        if (status.isSuccess()) {
            return
        }
        if (status.isError()) {
            throw errorHandler.lift(status.error_buf)
        }
        if (!status.isPanic()) {
            throw InternalException("Unknown rust call status: ${status.code}")
        }
        if (status.error_buf.len > 0) {
            val errorBuf = status.error_buf
            // The panic message is copied out as UTF-8 and the native buffer is freed in finally,
            // so it is released even if copying throws.
            val message = try {
                val byteArr = ByteArray(errorBuf.len.toInt())
                errorBuf.asByteBuffer()!!.get(byteArr)
                byteArr.toString(Charsets.UTF_8)
            } finally {
                RustBuffer.free(errorBuf)
            }
            throw InternalException(message)
        } else {
            throw InternalException("Rust panic")
        }
    }
}
