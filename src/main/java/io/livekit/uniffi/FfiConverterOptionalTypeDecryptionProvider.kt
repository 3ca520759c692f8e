/*
 * Passes an optional DecryptionProvider across the buffer as a flag byte followed, when present,
 * by an eight-byte handle rather than the provider's data. Reading turns the handle back into a
 * provider through DecryptionProviderHandleConverter, and writing either reuses a handle the
 * provider already has or registers the provider to obtain one.
 */
package io.livekit.uniffi

import datatrack.DecryptionProvider

import java.nio.ByteBuffer

import uniffi.livekit_datatrack.DecryptionProviderHandle
import uniffi.livekit_datatrack.DecryptionProviderHandleConverter

object FfiConverterOptionalTypeDecryptionProvider: FfiConverterRustBuffer<DecryptionProvider?> {
    override fun read(buf: ByteBuffer): DecryptionProvider? {
        if (buf.get().toInt() == 0) {
            return null
        }
        // liftHandle consumes what follows the flag, so its width must match the eight bytes write
        // emits with putLong.
        return DecryptionProviderHandleConverter.liftHandle(buf)
    }

    override fun allocationSize(value: DecryptionProvider?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // One flag byte plus the Long handle, whatever the provider.
            return 1UL + 8UL
        }
    }

    override fun write(value: DecryptionProvider?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            // an existing handle is passed through, any other provider is registered in the handle map
            buf.putLong(
                if (value is DecryptionProviderHandle) value.handle()
                else DecryptionProviderHandleConverter.handleMap.insert(value)
            )
        }
    }
}
