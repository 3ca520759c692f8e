/*
 * Passes a WsConnectResult across the boundary as a single 64-bit connection handle. It is read
 * through the handle converter and written as eight bytes, matching the fixed size of 8.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer
import ws.connection.WsConnectResult

public object HandleConverter : FfiConverterRustBuffer<WsConnectResult> {
    override fun lift(value: RustBuffer.ByValue): WsConnectResult = ConverterHelper.liftFromRustBuffer(this, value)

    override fun read(buffer: ByteBuffer): WsConnectResult {
        return WsConnectResult(
            connection = FfiConverterTypeWsConnectionHandle.read(buffer),
        )
    }
    override fun allocationSize(value: WsConnectResult): ULong = 8UL
    override fun write(value: WsConnectResult, buffer: ByteBuffer) {
        // The connection is kept in a local so the type check and the use inside putLong refer to
        // the same value.
        val connection = value.`connection`
        // Rust-backed handles pass their own handle; other implementations are registered in the handle map
        buffer.putLong(
            if (connection is WsConnectionHandleImpl) connection.cloneHandle()
            else FfiConverterTypeWsConnectionHandle.handleMap.insert(connection)
        )
    }
}
