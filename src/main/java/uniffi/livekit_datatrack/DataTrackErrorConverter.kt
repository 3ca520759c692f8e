/*
 * Converts DataTrackError values to and from the tagged byte layout used across the native
 * boundary. read takes a four-byte tag and maps 1 through 8 to the eight variants in declaration
 * order, building each from the string read right after the tag; any other tag raises a
 * RuntimeException. write puts only the tag for the value's variant.
 */
package uniffi.livekit_datatrack

import api.DataTrackError
import java.nio.ByteBuffer
import uniffi.livekit_net.RustBuffer

public object DataTrackErrorConverter: FfiConverter<DataTrackError> {
    override fun lift(value: RustBuffer.ByValue): DataTrackError = liftFromRustBuffer(value)
    /**
     * Fixed at four bytes for every variant, matching the single Int that write puts.
     */
    override fun allocationSize(value: DataTrackError) = 4UL
    override fun read(buf: ByteBuffer): DataTrackError {
            // The tag is consumed first, so the buffer must be positioned at it; for example, tag
            // 3 followed by an encoded string yields Duplicate holding that string.
            return when(buf.getInt()) {
            1 -> DataTrackError.NotAvailable(
                StringConverter.read(buf)
                )
            2 -> DataTrackError.NotPublished(
                StringConverter.read(buf)
                )
            3 -> DataTrackError.Duplicate(
                StringConverter.read(buf)
                )
            4 -> DataTrackError.UnsupportedByServer(
                StringConverter.read(buf)
                )
            5 -> DataTrackError.InvalidName(
                StringConverter.read(buf)
                )
            6 -> DataTrackError.NotAllowed(
                StringConverter.read(buf)
                )
            7 -> DataTrackError.LimitReached(
                StringConverter.read(buf)
                )
            8 -> DataTrackError.Internal(
                StringConverter.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun write(value: DataTrackError, buf: ByteBuffer) {
            // Tags mirror read, from NotAvailable at 1 to Internal at 8, so adding or reordering
            // variants means changing both branches together.
            when(value) {
            is DataTrackError.NotAvailable -> {
                buf.putInt(1)
                Unit
            }
            is DataTrackError.NotPublished -> {
                buf.putInt(2)
                Unit
            }
            is DataTrackError.Duplicate -> {
                buf.putInt(3)
                Unit
            }
            is DataTrackError.UnsupportedByServer -> {
                buf.putInt(4)
                Unit
            }
            is DataTrackError.InvalidName -> {
                buf.putInt(5)
                Unit
            }
            is DataTrackError.NotAllowed -> {
                buf.putInt(6)
                Unit
            }
            is DataTrackError.LimitReached -> {
                buf.putInt(7)
                Unit
            }
            is DataTrackError.Internal -> {
                buf.putInt(8)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
