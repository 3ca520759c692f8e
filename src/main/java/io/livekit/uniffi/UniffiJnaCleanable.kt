package io.livekit.uniffi

import cleaner.NativeCleanable
import cleaner.NativeCleanableHandle

/**
 * Implementation of the [UniffiCleaner.Cleanable] interface that delegates to a
 * [NativeCleanableHandle] returned by [cleaner.NativeCleaner.register].
 */
internal class UniffiJnaCleanable(
    private val cleanable: NativeCleanable,
) : UniffiCleaner.Cleanable {
    /**
     * The cast assumes the handle came from NativeCleaner.register; any other NativeCleanable
     * implementation throws ClassCastException here.
     */
    override fun clean() {
        (cleanable as NativeCleanableHandle).runCleanup()
    }
}
