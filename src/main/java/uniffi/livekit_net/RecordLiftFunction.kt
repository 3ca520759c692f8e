package uniffi.livekit_net

import ws.connection.ConnectRequest

class RecordLiftFunction : (RustBuffer.ByValue) -> ConnectRequest {
    /**
     * The lift frees the buffer, so it must not be used afterwards.
     */
    override operator fun invoke(value: RustBuffer.ByValue): ConnectRequest = ConverterHelper.lift(RecordConverter, value)
    companion object {
        @JvmField
        val LIFT_RECORD = RecordLiftFunction()
    }
}
