/*
 * Supplies the livekit_datatrack bindings with converters and native callback shapes, built on the
 * livekit_net buffer and call-status types. Converters here extend the livekit_net RustBuffer
 * converter contract, so values lowered or lifted for datatrack calls use that same serialized
 * layout. The single-byte Uint8Converter reads and writes directly on a ByteBuffer instead of
 * going through a RustBuffer. The two vtable structures hold the free, clone and method callbacks
 * that Rust invokes on an encryption or decryption provider held in Kotlin.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Callback
import com.sun.jna.Structure
import java.nio.ByteBuffer
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus

// The runtime of the livekit_datatrack component, on the RustBuffer, call status and callbacks of
// uniffi.livekit_net (every component binds the same library).

/** Converter of a type that crosses in a RustBuffer. */
public interface FfiConverter<KotlinType> : uniffi.livekit_net.FfiConverterRustBuffer<KotlinType> {
    /**
     * Hands this converter and the buffer to the livekit_net ConverterHelper, so lifting follows
     * that helper rather than a per-type body.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType =
        uniffi.livekit_net.ConverterHelper.liftFromRustBuffer(this, rbuf)
}

/** Converter of a callback interface, which crosses as a handle. */
public interface FfiConverterHandle

internal object ConverterHelper {
    /**
     * Only forwards to the converter's own lower, which by the FfiConverterRustBuffer default
     * serializes the value into a RustBuffer.
     */
    fun <T> lower(converter: FfiConverter<T>, value: T): RustBuffer.ByValue = converter.lower(value)
}

internal typealias StringConverter = io.livekit.uniffi.FfiConverterString
/**
 * Byte arrays in datatrack calls use the livekit_net converter, so payloads share its layout.
 */
internal typealias Uint8ArrayConverter = uniffi.livekit_net.ByteArrayConverter

internal object Uint8Converter {
    /**
     * toUByte reinterprets the signed byte, so a stored -1 reads back as 255.
     */
    fun read(buf: ByteBuffer): UByte = buf.get().toUByte()

    /**
     * Always one byte, matching the single get and put.
     */
    fun allocationSize(value: UByte) = 1UL

    fun write(value: UByte, buf: ByteBuffer) {
        // toByte keeps the low 8 bits, so 255 is stored as -1 and the buffer advances by one.
        buf.put(value.toByte())
    }
}

/**
 * These aliases reuse the shared error-handler and callback types under this package's names.
 */
public typealias UniffiRustCallStatusErrorHandler<E> = io.livekit.uniffi.UniffiRustCallStatusErrorHandler<E>
public typealias UniffiCallbackInterfaceClone = uniffi.livekit_net.UniffiCallbackInterfaceClone
public typealias UniffiCallbackInterfaceFree = uniffi.livekit_net.UniffiCallbackInterfaceFree
public typealias UniffiForeignFutureDroppedCallback = uniffi.livekit_net.UniffiForeignFutureDroppedCallback

/** EncryptionProvider.encrypt */
public interface UniffiCallbackInterfaceEncryptionProviderMethod0 : Callback {
    /**
     * Nothing is returned directly: the result goes into uniffiOutReturn and any failure into
     * uniffiCallStatus.
     */
    fun callback(handle: Long, payload: RustBuffer.ByValue, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

/** DecryptionProvider.decrypt */
public interface UniffiCallbackInterfaceDecryptionProviderMethod0 : Callback {
    /**
     * Same shape as encrypt, with the sender identity as an extra serialized string argument.
     */
    fun callback(handle: Long, payload: RustBuffer.ByValue, senderIdentity: RustBuffer.ByValue, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

/**
 * FieldOrder fixes the native layout: free, clone, then the method, and reordering changes which
 * pointer Rust calls.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "encrypt")
open class UniffiVTableCallbackInterfaceEncryptionProvider(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var encrypt: UniffiCallbackInterfaceEncryptionProviderMethod0? = null,
) : Structure() {
    /**
     * The ByValue variant lets JNA pass the whole structure by value instead of a pointer to it.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        encrypt: UniffiCallbackInterfaceEncryptionProviderMethod0? = null,
    ) : UniffiVTableCallbackInterfaceEncryptionProvider(uniffiFree, uniffiClone, encrypt), Structure.ByValue
}

/**
 * Same layout rule as the encryption vtable, with decrypt in the third slot.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "decrypt")
open class UniffiVTableCallbackInterfaceDecryptionProvider(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var decrypt: UniffiCallbackInterfaceDecryptionProviderMethod0? = null,
) : Structure() {
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        decrypt: UniffiCallbackInterfaceDecryptionProviderMethod0? = null,
    ) : UniffiVTableCallbackInterfaceDecryptionProvider(uniffiFree, uniffiClone, decrypt), Structure.ByValue
}
