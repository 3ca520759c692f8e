/*
 * Converts SipGrants, two Booleans written admin then call, to and from a ByteBuffer; read, write
 * and allocationSize keep that order, and the size is the sum of the two Boolean sizes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeSIPGrants: FfiConverterRustBuffer<SipGrants> {
    override fun read(buf: ByteBuffer): SipGrants {
        return SipGrants(
            admin = FfiConverterBoolean.read(buf),
            call = FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: SipGrants) = (
            FfiConverterBoolean.allocationSize(value.admin) +
                    FfiConverterBoolean.allocationSize(value.call)
            )

    override fun write(value: SipGrants, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.admin, buf)
        FfiConverterBoolean.write(value.call, buf)
    }
}
