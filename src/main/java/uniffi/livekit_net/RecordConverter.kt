package uniffi.livekit_net

import java.nio.ByteBuffer
import ws.connection.ConnectRequest

public object RecordConverter : FfiConverterRustBuffer<ConnectRequest> {
    override fun lift(value: RustBuffer.ByValue): ConnectRequest = ConverterHelper.liftFromRustBuffer(this, value)

    /**
     * Fields follow the order write uses: 2-byte flags, header list, payload; reordering either
     * side shifts every later field.
     */
    override fun read(buffer: ByteBuffer): ConnectRequest {
        return ConnectRequest(
            buffer.getShort(),
            StringPairListConverter.read(buffer),
            ByteArrayConverter.read(buffer),
        )
    }

    /**
     * The header part is a worst-case estimate, so this can exceed the bytes written.
     */
    override fun allocationSize(value: `ConnectRequest`) = (
            2UL +
            StringPairListConverter.allocationSizeOf(value.`headers`) +
            ByteArrayConverter.allocationSize(value.`payload`)
    )

    override fun write(value: `ConnectRequest`, buffer: ByteBuffer) {
            buffer.putShort(value.`flags`)
            StringPairListConverter.write(value.`headers`, buffer)
            ByteArrayConverter.write(value.`payload`, buffer)
    }
}
