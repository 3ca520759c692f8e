package uniffi.livekit_common

/**
 * Goes through the native free function; the buffer must not be used after this call.
 */
internal fun freeRustBuffer(buf: RustBuffer.ByValue) {
    var status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.ffi_livekit_common_rustbuffer_free(buf, status)
    checkCallStatus(status)
}
