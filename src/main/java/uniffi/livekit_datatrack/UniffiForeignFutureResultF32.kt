/*
 * JNA structure carrying a Float result plus its native call status. uniffiSetValue copies both
 * fields from another instance, and UniffiByValue passes the same layout by value.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Structure
import uniffi.livekit_net.UniffiRustCallStatus

/**
 * This order must match the native layout: the value first, then the status.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultF32(
    @JvmField internal var returnValue: Float = 0.0f,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFutureResultF32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    class UniffiByValue(
        returnValue: Float = 0.0f,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultF32(returnValue, callStatus),
        Structure.ByValue
}
