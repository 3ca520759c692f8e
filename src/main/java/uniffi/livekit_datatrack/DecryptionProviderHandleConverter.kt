package uniffi.livekit_datatrack

import api.DecryptionProvider
import support.UniffiHandleMap
import java.nio.ByteBuffer

public object DecryptionProviderHandleConverter: FfiConverterHandle {
    /**
     * Holds the Kotlin providers that cross under odd handles until each is lifted.
     */
    val handleMap = UniffiHandleMap<DecryptionProvider>()

    /**
     * Handles come from the other side as a 64-bit value read from the buffer.
     */
    fun liftHandle(buf: ByteBuffer): DecryptionProvider {
        // Reads 8 bytes and advances the buffer position.
        val handle = buf.getLong()
        // A handle with the lowest bit clear is wrapped; otherwise the registered object is taken out of the map.
        return if ((1L and handle) == 0L) {
            DecryptionProviderHandle(handle)
        } else {
            // Removing consumes the map entry, so a given odd handle can be lifted once only.
            handleMap.remove(handle)
        }
    }
}
