package io.livekit.uniffi

import com.sun.jna.internal.Cleaner

/**
 * Implementation of the [UniffiCleaner] interface that delegates to JNA's shared [Cleaner].
 */
internal class UniffiJnaCleaner : UniffiCleaner {
    /**
     * Every UniffiJnaCleaner instance shares this single cleaner rather than creating its own.
     */
    private val cleaner = Cleaner.getCleaner()

    /**
     * The returned Cleanable wraps the registration so callers can run the cleanup task early
     * through clean().
     */
    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable = UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}
