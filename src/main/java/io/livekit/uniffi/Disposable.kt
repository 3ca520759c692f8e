package io.livekit.uniffi

/**
 * An object whose Rust side is released by [destroy].
 */
interface Disposable {
    fun destroy()

    companion object {
        /** Destroys each argument that is [Disposable]; others (such as null) are skipped. */
        fun destroy(vararg args: Any?) {
            // Skips non-Disposable arguments; an exception from one destroy() stops the rest.
            for (arg in args) {
                if (arg is Disposable) {
                    arg.destroy()
                }
            }
        }
    }
}
