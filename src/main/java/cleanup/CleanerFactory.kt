package cleanup

import com.sun.jna.internal.Cleaner

/**
 * The JNA cleaner, for runtimes without java.lang.ref.Cleaner; [INSTANCE] is the shared one.
 */
object CleanerFactory {
    val INSTANCE: CleanerFactory get() = this

    fun register(obj: Any, cleanupTask: Runnable): Cleaner.Cleanable =
        Cleaner.getCleaner().register(obj, cleanupTask)
}
