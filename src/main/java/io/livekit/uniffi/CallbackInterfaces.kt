/*
 * Declares the JNA callback signatures for the slots of five delegate interfaces. Each slot takes
 * uniffiHandle, a Long naming the foreign-side object being called, followed by its arguments
 * either as Long handles or as RustBuffer values passed by value. The synchronous slots hand their
 * result back through an out parameter and report failure through UniffiRustCallStatus, while the
 * one asynchronous slot uses a completion callback for both. The out parameter's type follows the
 * result: a Pointer, an IntByReference or a RustBuffer.
 */
package io.livekit.uniffi

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

// The delegate methods Rust calls, one JNA callback per vtable slot.

public interface UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod0 : Callback {
    /**
     * The reader arrives as a Long handle rather than a serialized buffer, while identity arrives
     * as a RustBuffer.
     */
    fun callback(uniffiHandle: Long, reader: Long, identity: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod1 : Callback {
    fun callback(uniffiHandle: Long, reader: Long, identity: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod2 : Callback {
    /**
     * Unlike slots 0 and 1, this slot takes both of its arguments as RustBuffers and no object
     * handle besides uniffiHandle.
     */
    fun callback(uniffiHandle: Long, streamId: RustBuffer.ByValue, identity: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0 : Callback {
    fun callback(uniffiHandle: Long, request: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1 : Callback {
    fun callback(uniffiHandle: Long, packets: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 : Callback {
    /**
     * This slot has no out-return or call status: the outcome goes through uniffiFutureCallback,
     * with uniffiCallbackData passed alongside it, and uniffiOutDroppedCallback is the struct for
     * the dropped callback.
     */
    fun callback(
        uniffiHandle: Long,
        packets: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

public interface UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 : Callback {
    fun callback(uniffiHandle: Long, request: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 : Callback {
    /**
     * The track is passed as a Long handle, whereas the other two RemoteDataTrackManagerDelegate
     * slots take a RustBuffer.
     */
    fun callback(uniffiHandle: Long, track: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 : Callback {
    fun callback(uniffiHandle: Long, sid: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 : Callback {
    /**
     * The result slot is an IntByReference, a single 32-bit int that the callee writes, rather
     * than a Pointer.
     */
    fun callback(uniffiHandle: Long, identity: RustBuffer.ByValue, uniffiOutReturn: IntByReference, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 : Callback {
    fun callback(uniffiHandle: Long, identity: RustBuffer.ByValue, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 : Callback {
    fun callback(uniffiHandle: Long, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}
