package netclient

import ws.connection.WsConnection

// Calls of the foreign WsConnection methods that take no arguments.

internal fun WsConnectionCloseCall(uniffiObj: WsConnection, completion: Any?): suspend () -> Unit =
    { uniffiObj.closeConnection() }

/** Recv's frame goes back to Rust as plain bytes; a missing frame fails the call. */
internal fun WsConnectionRecvCall(uniffiObj: WsConnection, completion: Any?): suspend () -> Any =
    { uniffiObj.recv()!! }
