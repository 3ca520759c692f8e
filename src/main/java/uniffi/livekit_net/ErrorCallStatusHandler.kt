/*
 * Lifts the error buffer of a failed Rust call into a TransportException.
 */
package uniffi.livekit_net

import ws.connection.TransportException

public class ErrorCallStatusHandler : ErrorLifter {
    override fun lift(error_buf: RustBuffer.ByValue): TransportException = ConverterHelper.lift(ErrorEnumConverter, error_buf)
}
