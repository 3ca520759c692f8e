/*
 * Mirrors a native struct that pairs a Long return value with a call status, and its fields are
 * laid out in FieldOrder's order.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

/**
 * JNA uses these names to order the fields in memory, so they must match the property names
 * exactly.
 */
@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureResultI64(
    @JvmField internal var returnValue: Long = 0.toLong(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : com.sun.jna.Structure() {
    class UniffiByValue(
        returnValue: Long = 0.toLong(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI64(returnValue,callStatus,), Structure.ByValue

    internal fun uniffiSetValue(other: UniffiForeignFutureResultI64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
