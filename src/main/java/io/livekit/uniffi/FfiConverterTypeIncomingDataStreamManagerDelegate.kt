/*
 * Passes IncomingDataStreamManagerDelegate across the boundary as a 64-bit handle in either
 * direction. An IncomingDataStreamManagerDelegateImpl passes its cloned native handle. Any other
 * implementation is stored in handleMap and represented by the key that insert returns, which lift
 * later resolves by low bit.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeIncomingDataStreamManagerDelegate : FfiConverter<IncomingDataStreamManagerDelegate, Long> {
    internal val handleMap = UniffiHandleMap<IncomingDataStreamManagerDelegate>()

    override fun lower(value: IncomingDataStreamManagerDelegate): Long {
        return when (value) {
            is IncomingDataStreamManagerDelegateImpl -> value.uniffiCloneHandle()
            else -> handleMap.insert(value)
        }
    }

    override fun lift(value: Long): IncomingDataStreamManagerDelegate {
        // Even handles wrap a native object; odd ones refer to entries in the local handle map
        return when ((value and 1L) == 0L) {
            true -> IncomingDataStreamManagerDelegateImpl(UniffiWithHandle, value)
            false -> handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): IncomingDataStreamManagerDelegate {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: IncomingDataStreamManagerDelegate) = 8UL

    override fun write(value: IncomingDataStreamManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
