/*
 * Sends an optional PayloadEncryptor as a flag byte followed, when present, by an eight-byte
 * handle. read hands that handle to EncryptionProviderHandleConverter.liftHandle, while write
 * reuses the handle of an EncryptionProviderHandle or inserts any other encryptor into the
 * converter's handle map and writes the value insert returns.
 */
package io.livekit.uniffi

import datatrack.PayloadEncryptor

import java.nio.ByteBuffer

import uniffi.livekit_datatrack.EncryptionProviderHandle
import uniffi.livekit_datatrack.EncryptionProviderHandleConverter

object FfiConverterOptionalTypeEncryptionProvider: FfiConverterRustBuffer<PayloadEncryptor?> {
    override fun read(buf: ByteBuffer): PayloadEncryptor? {
        if (buf.get().toInt() == 0) {
            return null
        }
        // The handle read here must be the Long written by write, right after the flag.
        return EncryptionProviderHandleConverter.liftHandle(buf)
    }

    override fun allocationSize(value: PayloadEncryptor?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // One flag byte and an eight-byte Long handle, whatever the encryptor.
            return 1UL + 8UL
        }
    }

    override fun write(value: PayloadEncryptor?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            // an existing handle is passed through, any other provider is registered in the handle map
            buf.putLong(
                if (value is EncryptionProviderHandle) value.handle()
                else EncryptionProviderHandleConverter.handleMap.insert(value)
            )
        }
    }
}
