/*
 * Mirrors a native struct that pairs a 64-bit return value with a call status for foreign-future
 * results; uniffiSetValue copies both fields from another instance, and UniffiByValue is passed by
 * value.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
@Suppress("NAME_SHADOWING")
open class UniffiForeignFutureResultU64(
    @JvmField var returnValue: Long = 0L,
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFutureResultU64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    class UniffiByValue(
        returnValue: Long = 0L,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) :
        UniffiForeignFutureResultU64(returnValue, callStatus), Structure.ByValue
}
