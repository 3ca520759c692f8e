/*
 * Picks one cleaner at construction and registers resources with it, wrapping each returned
 * cleanable in a handle of the matching type.
 */
package app.crypto

import java.lang.ref.Cleaner

/**
 * kind 0 uses java.lang.ref.Cleaner, 1 uses JNA's cleaner; register casts to match.
 */
class CleanerWrapper(private val kind: Int) {
    private val cleaner: Any = if (kind == 1) com.sun.jna.internal.Cleaner.getCleaner() else Cleaner.create()

    /**
     * The action should not reference resource, or resource never becomes unreachable.
     */
    fun register(resource: AutoCloseable, action: Runnable): Cleanable =
        when (kind) {
            0 -> JavaLangRefCleanupHandle((cleaner as Cleaner).register(resource, action), 0)
            else -> JnaCleanupHandle((cleaner as com.sun.jna.internal.Cleaner).register(resource, action), 0)
        }
}
