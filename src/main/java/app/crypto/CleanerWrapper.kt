package app.crypto

import java.lang.ref.Cleaner
import cleanup.CleanerFactory

/**
 * kind 0 uses java.lang.ref.Cleaner, 1 uses CleanerFactory; register casts to match.
 */
class CleanerWrapper(private val kind: Int) {
    private val cleaner: Any = if (kind == 1) CleanerFactory.INSTANCE else Cleaner.create()

    fun register(resource: AutoCloseable, action: Runnable): CallParticipants =
        when (kind) {
            0 -> NativeCleanupHandle((cleaner as Cleaner).register(resource, action), 0)
            else -> ProxyCleanupHandle((cleaner as CleanerFactory).register(resource, action), 0)
        }
}
