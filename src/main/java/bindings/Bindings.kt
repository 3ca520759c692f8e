package bindings

// The livekit_net bindings under the names some of their files import.

typealias CallResult = ws.connection.ConnectRequest
typealias ConnectResult = ws.connection.WsConnectResult
typealias CallbackException = ws.connection.RustCallException
typealias RustCallException = ws.connection.RustCallException
typealias WsConnectionInterface = ws.connection.WsConnection
typealias Cleanable = io.livekit.uniffi.UniffiCleaner.Cleanable
typealias Disposable = io.livekit.uniffi.Disposable
