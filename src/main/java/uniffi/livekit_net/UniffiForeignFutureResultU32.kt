/*
 * Mirrors a native struct that pairs a 32-bit return value with a call status for foreign-future
 * results; uniffiSetValue copies both fields from another instance, and UniffiByValue is passed by
 * value.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
@Suppress("NAME_SHADOWING")
open class UniffiForeignFutureResultU32(
    @JvmField var returnValue: Int = 0,
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFutureResultU32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

    class UniffiByValue(
        returnValue: Int = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) :
        UniffiForeignFutureResultU32(returnValue, callStatus), Structure.ByValue
}
