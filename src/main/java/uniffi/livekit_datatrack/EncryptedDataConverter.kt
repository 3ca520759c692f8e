/*
 * Serializes EncryptedData as its three fields in sequence: the two byte arrays go through
 * Uint8ArrayConverter and the key index through Uint8Converter.
 */
package uniffi.livekit_datatrack

import api.EncryptedData
import java.nio.ByteBuffer
import uniffi.livekit_net.RustBuffer

public object EncryptedDataConverter: FfiConverter<EncryptedData> {
    override fun lift(value: RustBuffer.ByValue): EncryptedData = liftFromRustBuffer(value)
    /**
     * Field order is payload, iv, then keyIndex; read, allocationSize and write must all keep that
     * order.
     */
    override fun read(buf: ByteBuffer): EncryptedData {
        return EncryptedData(
            Uint8ArrayConverter.read(buf),
            Uint8ArrayConverter.read(buf),
            Uint8Converter.read(buf),
        )
    }

    /**
     * Sum of the three fields' own sizes, so a buffer sized from this total fits what write puts.
     */
    override fun allocationSize(value: EncryptedData) = (
            Uint8ArrayConverter.allocationSize(value.payload) +
            Uint8ArrayConverter.allocationSize(value.iv) +
            Uint8Converter.allocationSize(value.keyIndex)
    )

    /**
     * No field tags are written, so position alone tells read which field comes next.
     */
    override fun write(value: EncryptedData, buf: ByteBuffer) {
            Uint8ArrayConverter.write(value.payload, buf)
            Uint8ArrayConverter.write(value.iv, buf)
            Uint8Converter.write(value.keyIndex, buf)
    }
}
