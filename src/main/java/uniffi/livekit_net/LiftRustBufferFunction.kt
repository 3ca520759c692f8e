/*
 * Exposes lifting a by-value RustBuffer through RustBufferValueConverter as a one-argument Kotlin
 * function.
 */
package uniffi.livekit_net

internal object LiftRustBufferFunction: Function1<RustBuffer.ByValue, Any?> {
    override fun invoke(value: RustBuffer.ByValue): Any? {
        return FfiConverterHelper.lift(RustBufferValueConverter, value)
    }
}
