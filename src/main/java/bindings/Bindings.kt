package bindings

// The livekit_net bindings under the names some of their files import.

typealias ConnectResult = ws.connection.WsConnectResult
/**
 * Aliases only; each name is the same type as its target, not a wrapper.
 */
typealias CallbackException = ws.connection.TransportException
typealias WsConnectionInterface = ws.connection.WsConnection
typealias Cleanable = io.livekit.uniffi.UniffiCleaner.Cleanable
typealias Disposable = io.livekit.uniffi.Disposable
