/*
 * JNA structure for a native result that carries only a call status. uniffiSetValue copies another
 * instance's status into this one, and UniffiByValue passes the same layout by value.
 */
package uniffi.livekit_common

import com.sun.jna.Structure
import uniffi.livekit_net.UniffiRustCallStatus

@Structure.FieldOrder("callStatus")
internal open class UniffiForeignFutureResultVoid(
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    internal fun uniffiSetValue(other: UniffiForeignFutureResultVoid) {
        callStatus = other.callStatus
    }

    class UniffiByValue(
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultVoid(callStatus), Structure.ByValue

}
