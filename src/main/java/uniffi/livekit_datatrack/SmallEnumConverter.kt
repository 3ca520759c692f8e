package uniffi.livekit_datatrack

import api.SmallEnum
import java.nio.ByteBuffer
import uniffi.livekit_net.RustBuffer

/**
 * Tag 1 is Variant1 and tag 2 is Variant2, each followed by one string.
 */
public object SmallEnumConverter: FfiConverter<SmallEnum> {
    override fun lift(value: RustBuffer.ByValue): SmallEnum = liftFromRustBuffer(value)
    override fun allocationSize(value: SmallEnum) = 4UL
    /**
     * Any tag other than 1 or 2 throws, including 0.
     */
    override fun read(buf: ByteBuffer): SmallEnum {
            return when(buf.getInt()) {
            1 -> SmallEnum.Variant1(
                StringConverter.read(buf)
                )
            2 -> SmallEnum.Variant2(
                StringConverter.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Write emits only the tag, matching the numbers used in read.
     */
    override fun write(value: SmallEnum, buf: ByteBuffer) {
            when(value) {
            is SmallEnum.Variant1 -> {
                buf.putInt(1)
                Unit
            }
            is SmallEnum.Variant2 -> {
                buf.putInt(2)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
