package app.crypto

/** A registration with a cleaner; clean() runs its task at most once. */
typealias Cleanable = io.livekit.uniffi.UniffiCleaner.Cleanable

/** A java.lang.ref.Cleaner registration ([kind] 0). */
class JavaLangRefCleanupHandle(
    private val cleanable: java.lang.ref.Cleaner.Cleanable,
    private val kind: Int,
) : Cleanable {
    /**
     * The java.lang.ref.Cleaner registration runs its action at most once, however often clean()
     * is called.
     */
    override fun clean() = cleanable.clean()
}

/** A JNA cleaner registration. */
class JnaCleanupHandle(
    private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
    private val kind: Int,
) : Cleanable {
    override fun clean() = cleanable.clean()
}
