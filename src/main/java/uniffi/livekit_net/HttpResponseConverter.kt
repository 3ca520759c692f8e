/*
 * Converts HttpResponse records to and from RustBuffer bytes as a status short, a header list and
 * a body. The header list and body are delegated to the string-pair-list and byte-array
 * converters.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer
import ws.connection.HttpResponse

public object HttpResponseConverter : FfiConverterRustBuffer<HttpResponse> {
    override fun lift(value: RustBuffer.ByValue): HttpResponse = ConverterHelper.liftFromRustBuffer(this, value)

    /**
     * Fields follow the order write uses: 2-byte status, header list, body; reordering either
     * side shifts every later field.
     */
    override fun read(buffer: ByteBuffer): HttpResponse {
        return HttpResponse(
            buffer.getShort(),
            StringPairListConverter.read(buffer),
            ByteArrayConverter.read(buffer),
        )
    }

    /**
     * Must equal what write emits: 2 bytes for the status plus whatever the two nested converters
     * report.
     */
    override fun allocationSize(value: `HttpResponse`) = (
            2UL +
            StringPairListConverter.allocationSizeOf(value.`headers`) +
            ByteArrayConverter.allocationSize(value.`body`)
    )

    override fun write(value: `HttpResponse`, buffer: ByteBuffer) {
            // putShort writes exactly the 2 bytes that allocationSize reserves for the status.
            buffer.putShort(value.`status`)
            StringPairListConverter.write(value.`headers`, buffer)
            ByteArrayConverter.write(value.`body`, buffer)
    }
}
