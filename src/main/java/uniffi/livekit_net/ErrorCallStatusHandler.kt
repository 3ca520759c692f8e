package uniffi.livekit_net

import ws.connection.RustCallException

public class ErrorCallStatusHandler : ErrorLifter {
    /**
     * Goes through liftFromRustBuffer, so error_buf is freed once lifted.
     */
    override fun lift(error_buf: RustBuffer.ByValue): RustCallException = ConverterHelper.lift(ErrorEnumConverter, error_buf)
}
