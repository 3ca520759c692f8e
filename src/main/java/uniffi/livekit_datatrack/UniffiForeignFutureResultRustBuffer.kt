/*
 * JNA structure carrying a RustBuffer result plus its native call status. uniffiSetValue copies
 * both fields from another instance, and UniffiByValue passes the same layout by value.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Structure
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultRustBuffer(
    @JvmField internal var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFutureResultRustBuffer) {
        // Assigns the same RustBuffer object, so both instances share it and the native data it
        // points to, which must be freed only once.
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    class UniffiByValue(
        returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultRustBuffer(returnValue, callStatus),
        Structure.ByValue
}
