package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypePacketDeliveryError : FfiConverterRustBuffer<PacketDeliveryException> {
    override fun read(buf: ByteBuffer): PacketDeliveryException {
        
            // The leading Int selects the variant, and Failed is tag 1. Any other tag throws,
            // because the rest of the buffer can't be read without a known variant.
            return when(buf.getInt()) {
            1 -> PacketDeliveryException.Failed(
                FfiConverterString.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    override fun allocationSize(value: PacketDeliveryException): ULong {
        return when(value) {
            is PacketDeliveryException.Failed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`reason`)
            )
        }
    }

    override fun write(value: PacketDeliveryException, buf: ByteBuffer) {
        when(value) {
            is PacketDeliveryException.Failed -> {
                // This tag must match the one read() maps to Failed.
                buf.putInt(1)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

    
}
