package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeDataStreamError : FfiConverterRustBuffer<DataStreamException> {
    /**
     * A 4-byte Int tag, counted from 1, comes first. Any fields of that variant follow it
     * directly. An unknown tag throws rather than guessing a variant.
     */
    override fun read(buf: ByteBuffer): DataStreamException =
        when (buf.getInt()) {
            1 -> DataStreamException.AlreadyClosed()
            // The reason string is read straight after the tag, because write puts it there with
            // nothing in between.
            2 -> DataStreamException.AbnormalEnd(FfiConverterString.read(buf))
            3 -> DataStreamException.Utf8(FfiConverterString.read(buf))
            4 -> DataStreamException.InvalidHeader()
            5 -> DataStreamException.MissedChunk()
            6 -> DataStreamException.LengthExceeded()
            7 -> DataStreamException.Incomplete()
            8 -> DataStreamException.SendFailed()
            9 -> DataStreamException.Io(FfiConverterString.read(buf))
            10 -> DataStreamException.Internal()
            // Expected is read before received, matching write. Both have the same type, so
            // swapping them here or in write would go unnoticed.
            11 ->
                DataStreamException.EncryptionTypeMismatch(
                    FfiConverterTypeEncryptionType.read(buf),
                    FfiConverterTypeEncryptionType.read(buf),
                )
            12 -> DataStreamException.HeaderTooLarge()
            13 -> DataStreamException.PayloadTooLarge()
            14 -> DataStreamException.Decompression()
            15 -> DataStreamException.InvalidFileName()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

    /**
     * Every branch starts from 4 for the tag Int, and variants without fields need only those 4
     * bytes. For example, AbnormalEnd costs 4 plus the encoded size of its reason. A new variant
     * must add the sizes of all the fields it writes, or the buffer it sizes is too small.
     */
    override fun allocationSize(value: DataStreamException): ULong =
        when (value) {
            is DataStreamException.AlreadyClosed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }

            is DataStreamException.AbnormalEnd -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterString.allocationSize(value.`reason`)
                )
            }

            is DataStreamException.Utf8 -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterString.allocationSize(value.`reason`)
                )
            }

            is DataStreamException.InvalidHeader -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }

            is DataStreamException.MissedChunk -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }

            is DataStreamException.LengthExceeded -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }

            is DataStreamException.Incomplete -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }

            is DataStreamException.SendFailed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }

            is DataStreamException.Io -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterString.allocationSize(value.`reason`)
                )
            }

            is DataStreamException.Internal -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }

            is DataStreamException.EncryptionTypeMismatch -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeEncryptionType.allocationSize(value.`expected`) +
                        FfiConverterTypeEncryptionType.allocationSize(value.`received`)
                )
            }

            is DataStreamException.HeaderTooLarge -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }

            is DataStreamException.PayloadTooLarge -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }

            is DataStreamException.Decompression -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }

            is DataStreamException.InvalidFileName -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                )
            }
        }

    override fun write(
        value: DataStreamException,
        buf: ByteBuffer,
    ) {
        // Each tag here must equal the number read maps back to the same variant. Renumbering one
        // side only makes errors decode as the wrong variant or throw.
        when (value) {
            is DataStreamException.AlreadyClosed -> {
                buf.putInt(1)
                Unit
            }

            is DataStreamException.AbnormalEnd -> {
                buf.putInt(2)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }

            is DataStreamException.Utf8 -> {
                buf.putInt(3)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }

            is DataStreamException.InvalidHeader -> {
                buf.putInt(4)
                Unit
            }

            is DataStreamException.MissedChunk -> {
                buf.putInt(5)
                Unit
            }

            is DataStreamException.LengthExceeded -> {
                buf.putInt(6)
                Unit
            }

            is DataStreamException.Incomplete -> {
                buf.putInt(7)
                Unit
            }

            is DataStreamException.SendFailed -> {
                buf.putInt(8)
                Unit
            }

            is DataStreamException.Io -> {
                buf.putInt(9)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }

            is DataStreamException.Internal -> {
                buf.putInt(10)
                Unit
            }

            is DataStreamException.EncryptionTypeMismatch -> {
                // Expected is written before received, the same order that read assumes.
                buf.putInt(11)
                FfiConverterTypeEncryptionType.write(value.`expected`, buf)
                FfiConverterTypeEncryptionType.write(value.`received`, buf)
                Unit
            }

            is DataStreamException.HeaderTooLarge -> {
                buf.putInt(12)
                Unit
            }

            is DataStreamException.PayloadTooLarge -> {
                buf.putInt(13)
                Unit
            }

            is DataStreamException.Decompression -> {
                buf.putInt(14)
                Unit
            }

            is DataStreamException.InvalidFileName -> {
                buf.putInt(15)
                Unit
            }
        }
    }
}
