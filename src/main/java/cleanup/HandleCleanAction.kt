package cleanup

import uniffi.livekit_net.UnexpectedCallErrorHandler
import uniffi.livekit_net.UniffiLib
import uniffi.livekit_net.uniffiRustCall

/**
 * Frees a Rust object's handle when its Kotlin owner is cleaned; [kind] names the object type
 * (2 = livekit_net WsConnection). Holds only the handle, never the owner.
 */
class HandleCleanAction(private val handle: Long, private val kind: Int) : Runnable {
    override fun run() {
        // A zero handle owns no Rust object, so there is nothing to free.
        if (handle == 0L) {
            return
        }
        // Only kind 2 frees anything; any other kind falls through and does nothing.
        when (kind) {
            2 -> uniffiRustCall(UnexpectedCallErrorHandler) { status ->
                UniffiLib.uniffi_livekit_net_fn_free_wsconnection(handle, status)
            }
        }
    }
}
