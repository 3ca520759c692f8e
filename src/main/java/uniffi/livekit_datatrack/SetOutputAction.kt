package uniffi.livekit_datatrack

import uniffi.livekit_common.ByteArrayConverter
import uniffi.livekit_net.RustBuffer

/*
 * 将回调返回的字节数组写入输出缓冲区。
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
