package support

typealias UniffiHandleMap<T> = handles.HandleMap<T>

/** Text of an exception reported to Rust as an unexpected error. */
object ErrorMessages {
    fun describe(e: Throwable): String = e.stackTraceToString()
}
