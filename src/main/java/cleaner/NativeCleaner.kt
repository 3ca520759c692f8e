package cleaner

import cleanup.CleanerFactory

/** The shared JNA cleaner, as io.livekit.uniffi's UniffiJnaCleaner uses it. */
object NativeCleaner {
    val shared: NativeCleaner get() = this

    fun register(value: Any, cleanUpTask: Runnable): NativeCleanable =
        NativeCleanableHandle(CleanerFactory.register(value, cleanUpTask))
}

/** A registration with [NativeCleaner]. */
interface NativeCleanable

class NativeCleanableHandle(private val cleanable: com.sun.jna.internal.Cleaner.Cleanable) : NativeCleanable {
    fun runCleanup() = cleanable.clean()
}
