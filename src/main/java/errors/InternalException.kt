package errors

/**
 * Thrown when a call across the native boundary fails in a way no declared error describes: a Rust
 * panic, an unexpected call status or an invalid handle.
 */
class InternalException(message: String) : kotlin.Exception(message)
