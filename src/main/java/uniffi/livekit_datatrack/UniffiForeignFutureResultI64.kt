/*
 * JNA structure carrying a Long result plus its native call status. uniffiSetValue copies both
 * fields from another instance, and UniffiByValue passes the same layout by value.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Structure
import uniffi.livekit_net.UniffiRustCallStatus

/**
 * The native side reads fields in this order, so the value must precede the status.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI64(
    @JvmField internal var returnValue: Long = 0.toLong(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    class UniffiByValue(
        returnValue: Long = 0.toLong(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultI64(returnValue, callStatus),
        Structure.ByValue
}
