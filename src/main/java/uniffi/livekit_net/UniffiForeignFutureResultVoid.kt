/*
 * Mirrors a native struct that holds only a call status, for foreign futures with no return value;
 * uniffiSetValue copies it from another instance, and UniffiByValue passes it by value.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

@Structure.FieldOrder("callStatus")
@Suppress("NAME_SHADOWING")
open class UniffiForeignFutureResultVoid(
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFutureResultVoid) {
        callStatus = other.callStatus
    }

    class UniffiByValue(
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) :
        UniffiForeignFutureResultVoid(callStatus), Structure.ByValue
}
