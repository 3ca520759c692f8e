package io.livekit.uniffi

/**
 * Runs a cleanup task once a registered object becomes unreachable, or earlier through
 * [Cleanable.clean].
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    /**
     * cleanUpTask must not reference value, or value never becomes unreachable.
     */
    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable
}
