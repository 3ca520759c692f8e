package uniffi.livekit_datatrack

import uniffi.livekit_common.ByteArrayConverter
import uniffi.livekit_net.RustBuffer

/*
 * Writes the byte array a callback returns into the output buffer.
 */
internal class SetOutputAction(
        val outputBuffer: uniffi.livekit_net.RustBuffer,
    ) : (ByteArray) -> Unit {

        /**
         * The byte array is lowered to a buffer and stored into the caller's output slot.
         */
        override fun invoke(value: ByteArray) {
            val lowered = ByteArrayConverter.lower(value)
            outputBuffer.setValue(lowered)
        }
    }
