package uniffi.livekit_datatrack

import model.EncryptedData
import uniffi.livekit_net.RustBuffer

    // Lowers the given value and stores the result in the buffer.
    internal class RustBufferSetter(val buffer: RustBuffer): (EncryptedData) -> Unit {
        /**
         * Overwrites all three fields of the target buffer in place with the freshly lowered
         * value.
         */
        override fun invoke(value: EncryptedData) {
            buffer.setValue(ConverterHelper.lower(EncryptedDataConverter, value))
        }
    }
