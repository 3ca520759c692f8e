package ffi

/** The livekit_common name of [errors.InternalException]. */
typealias RustCallException = errors.InternalException
