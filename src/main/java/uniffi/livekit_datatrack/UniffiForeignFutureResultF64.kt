/*
 * JNA structure carrying a Double result plus its native call status. uniffiSetValue copies both
 * fields from another instance, and UniffiByValue passes the same layout by value.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Structure
import uniffi.livekit_net.UniffiRustCallStatus

/**
 * The native side reads fields in this order, so the value must precede the status.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultF64(
    @JvmField internal var returnValue: Double = 0.0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFutureResultF64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    class UniffiByValue(
        returnValue: Double = 0.0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultF64(returnValue, callStatus),
        Structure.ByValue
}
