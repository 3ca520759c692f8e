package io.livekit.uniffi

import com.sun.jna.internal.Cleaner

/**
 * Implementation of the [UniffiCleaner.Cleanable] interface that delegates to a
 * [Cleaner.Cleanable] returned by JNA's [Cleaner.register].
 */
internal class UniffiJnaCleanable(
    private val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() {
        cleanable.clean()
    }
}
