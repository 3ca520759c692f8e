package app.crypto

/** A registration with a cleaner; clean() runs its task at most once. */
typealias CallParticipants = io.livekit.uniffi.UniffiCleaner.Cleanable

/** A java.lang.ref.Cleaner registration ([kind] 0). */
class NativeCleanupHandle(
    private val cleanable: java.lang.ref.Cleaner.Cleanable,
    private val kind: Int,
) : CallParticipants {
    override fun clean() = cleanable.clean()
}

/** A JNA cleaner registration, made through cleanup.CleanerFactory. */
class ProxyCleanupHandle(
    private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
    private val kind: Int,
) : CallParticipants {
    override fun clean() = cleanable.clean()
}
