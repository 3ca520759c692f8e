package ws.connection

/** A WebSocket frame's payload. */
typealias Message = ByteArray

/** The cleaner registration of a Rust-backed connection. */
typealias Cleanable = io.livekit.uniffi.UniffiCleaner.Cleanable

/** Picks the cleaner (see [CleanerFactory]). */
typealias ResourceCleaner = app.crypto.CleanerWrapper

/**
 * An open WebSocket connection: implemented in Kotlin (handed to Rust) or backed by Rust
 * (uniffi.livekit_net.WsConnectionHandle).
 */
interface WsConnection {
    /**
     * All three suspend, so an implementation can wait for I/O without blocking the caller's
     * thread.
     */
    suspend fun send(frame: ByteArray)

    /** The next frame. */
    suspend fun recv(): ByteArray?

    suspend fun closeConnection()
}
