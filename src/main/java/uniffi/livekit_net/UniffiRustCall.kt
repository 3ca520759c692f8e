package uniffi.livekit_net

/**
 * Turns the error buffer of a CALL_ERROR status into the exception to throw.
 */
public interface ErrorLifter {
    fun lift(error_buf: RustBuffer.ByValue): Throwable
}

/**
 * An [ErrorLifter] for calls that declare no error: the exception is made by [createException].
 */
public interface UniffiRustCallErrorHandler : ErrorLifter {
    fun createException(error_buf: RustBuffer.ByValue): Any

    /**
     * The cast throws ClassCastException if createException returns anything that is not a
     * Throwable.
     */
    override fun lift(error_buf: RustBuffer.ByValue): Throwable = createException(error_buf) as Throwable
}

/**
 * Makes a synchronous native call with a fresh call status and checks the status afterwards.
 */
internal inline fun <U> uniffiRustCall(errorHandler: ErrorLifter, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    // The status is read only after the callback returns; returnValue reaches the caller only if
    // checkCallStatus returns normally.
    val returnValue = callback(status)
    RustCallHelper.checkCallStatus(errorHandler, status)
    return returnValue
}

fun RustBuffer.Companion.alloc(size: Long): RustBuffer.ByValue = RustBufferHelper.allocRustBuffer(size)

fun RustBuffer.Companion.free(buf: RustBuffer.ByValue) = RustBufferHelper.freeRustBuffer(buf)
