/*
 * Converts RemoteParticipantRegistryDelegate objects to and from a Long handle, using the handle's
 * low bit to tell handles wrapped as RemoteParticipantRegistryDelegateImpl apart from Kotlin
 * objects held in handleMap; read and write pass that handle through a ByteBuffer via lift and
 * lower.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeRemoteParticipantRegistryDelegate : FfiConverter<RemoteParticipantRegistryDelegate, Long> {
    internal val handleMap = UniffiHandleMap<RemoteParticipantRegistryDelegate>()

    override fun lower(value: RemoteParticipantRegistryDelegate): Long {
        if (value is RemoteParticipantRegistryDelegateImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }

    override fun lift(value: Long): RemoteParticipantRegistryDelegate {
        // A handle with the low bit clear, e.g. 6, is wrapped in a new Impl; an odd one, e.g. 7,
        // is looked up in handleMap.
        if ((value and 1L) == 0L) {
            return RemoteParticipantRegistryDelegateImpl(
                UniffiWithHandle,
                value
            )
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    /**
     * This is 8 because write emits exactly one putLong.
     */
    override fun allocationSize(value: RemoteParticipantRegistryDelegate) = 8UL

    override fun write(value: RemoteParticipantRegistryDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }

}
