/*
 * Resolves the native library name and turns a native call status into either a normal return or a
 * RustCallException. Any error buffer is freed before the exception is thrown.
 */
package uniffi.livekit_common

import ffi.RustCallException
import uniffi.livekit_net.UniffiRustCallStatus

// The system property, when set, overrides the name of the native library.
@Synchronized
public fun getLibraryName(): String =
    System.getProperty("uniffi.component.livekit_common.libraryOverride") ?: "livekit_uniffi"

public fun checkCallStatus(
    status: UniffiRustCallStatus,
) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        val errorBuf = status.error_buf
        freeRustBuffer(errorBuf)
        // The error buffer's contents are discarded, so callers see only this generic message.
        throw RustCallException("Unexpected CALL_ERROR")
    } else if (status.isPanic()) {
        // The panic message, if any, comes as UTF-8 bytes in error_buf.
        if (status.error_buf.len > 0) {
            val errorBuf = status.error_buf
            // The bytes are copied out before the finally block frees the buffer, so the message
            // stays readable after the native memory is released.
            val message = try {
                val bytes = ByteArray(errorBuf.len.toInt())
                errorBuf.asByteBuffer()!!.get(bytes)
                String(bytes, Charsets.UTF_8)
            } finally {
                freeRustBuffer(errorBuf)
            }
            throw RustCallException(message)
        } else {
            throw RustCallException("Rust panic")
        }
    } else {
        throw RustCallException("Unknown rust call status: ${status.code}")
    }
}
