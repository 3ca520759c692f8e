package uniffi.livekit_net

import com.sun.jna.Structure

// Handle of a foreign future together with the callback to call when it is dropped.
@Structure.FieldOrder("handle", "free")
open class UniffiForeignFutureDroppedCallbackStruct(
    @JvmField internal var handle: Long = 0.toLong(),
    @JvmField internal var free: UniffiForeignFutureDroppedCallback? = null,
) : com.sun.jna.Structure() {
    /**
     * By-value variant, for passing the struct itself rather than a pointer across JNA.
     */
    class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureDroppedCallback? = null,
    ): UniffiForeignFutureDroppedCallbackStruct(handle,free,), Structure.ByValue

    /**
     * Copies both fields from another instance of the struct in place.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        handle = other.handle
        free = other.free
    }

}
