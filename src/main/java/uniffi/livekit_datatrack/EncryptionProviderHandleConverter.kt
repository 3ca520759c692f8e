package uniffi.livekit_datatrack

import api.EncryptionProvider
import support.UniffiHandleMap
import java.nio.ByteBuffer

public object EncryptionProviderHandleConverter: FfiConverterHandle {
    val handleMap = UniffiHandleMap<EncryptionProvider>()

    /**
     * The lowest bit of the handle decides whether it is wrapped or looked up.
     */
    fun liftHandle(buf: ByteBuffer): EncryptionProvider {
        val handle = buf.getLong()
        // A handle with the lowest bit clear is wrapped; otherwise the registered object is taken out of the map.
        return if ((1L and handle) == 0L) {
            EncryptionProviderHandle(handle)
        } else {
            // The entry is removed on lift, so the same odd handle cannot be lifted twice.
            handleMap.remove(handle)
        }
    }
}
