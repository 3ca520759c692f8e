/*
 * Maps PushFrameErrorReason to a four-byte tag: 1 for Variant1 and 2 for Variant2. read builds the
 * variant from the string that follows the tag, while write puts only the tag, so allocationSize
 * is four bytes whatever the value.
 */
package uniffi.livekit_datatrack

import api.PushFrameErrorReason
import java.nio.ByteBuffer
import uniffi.livekit_net.RustBuffer

public object PushFrameErrorReasonConverter: FfiConverter<PushFrameErrorReason> {
    override fun lift(value: RustBuffer.ByValue): PushFrameErrorReason = liftFromRustBuffer(value)
    override fun allocationSize(value: PushFrameErrorReason) = 4UL
    override fun read(buf: ByteBuffer): PushFrameErrorReason {
            // For example, tag 2 followed by an encoded string gives Variant2 with that string,
            // while tag 0 or 3 throws.
            return when(buf.getInt()) {
            1 -> PushFrameErrorReason.Variant1(
                StringConverter.read(buf)
                )
            2 -> PushFrameErrorReason.Variant2(
                StringConverter.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun write(value: PushFrameErrorReason, buf: ByteBuffer) {
            when(value) {
            is PushFrameErrorReason.Variant1 -> {
                buf.putInt(1)
                Unit
            }
            is PushFrameErrorReason.Variant2 -> {
                buf.putInt(2)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
