// Stand-in for the livekit_uniffi native library, livekit_datatrack component: its entry points as
// plain Kotlin functions on uniffi.livekit_uniffi.NativeLibrary, in place of JNA's Native.register.
// Encryption and decryption providers handed to Rust are called through their registered vtables.
package uniffi.livekit_datatrack

import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus
import uniffi.livekit_uniffi.NativeLibrary
import uniffi.livekit_uniffi.RustError

object UniffiLib {
    var encryptionProviderVTable: UniffiVTableCallbackInterfaceEncryptionProvider? = null
    var decryptionProviderVTable: UniffiVTableCallbackInterfaceDecryptionProvider? = null

    init {
        uniffiCallbackInterfaceEncryptionProvider.register(this)
        uniffiCallbackInterfaceDecryptionProvider.register(this)
    }

    /** A provider held by Rust: the foreign provider behind [foreignHandle]. */
    class Provider(val foreignHandle: Long)

    private fun buffer(bytes: ByteArray) = uniffi.livekit_net.UniffiLib.buffer(bytes)

    private fun bytes(buf: RustBuffer.ByValue): ByteArray = uniffi.livekit_net.UniffiLib.take(buf).array()

    private inline fun <T> call(status: UniffiRustCallStatus, fallback: T, body: () -> T): T =
        uniffi.livekit_net.UniffiLib.call(status, fallback, body)

    /**
     * Passes a foreign call's failure on: a declared (flat) error with its message, as Rust writes
     * it, anything else as a panic.
     */
    private fun passOn(st: UniffiRustCallStatus) {
        if (st.code == 1.toByte()) {
            val tag = java.nio.ByteBuffer.wrap(bytes(st.error_buf)).getInt()
            throw RustError(1, uniffi.livekit_uniffi.wire { writeInt(tag); writeInt(6); write("Failed".toByteArray()) })
        }
        if (st.code != 0.toByte()) throw RustError(st.code, bytes(st.error_buf))
    }

    /** Encrypts through the foreign provider's vtable; the result is a serialized EncryptedPayload. */
    fun encrypt(foreignHandle: Long, payload: ByteArray): ByteArray {
        val st = UniffiRustCallStatus()
        val out = RustBuffer()
        encryptionProviderVTable!!.encrypt!!.callback(
            foreignHandle, buffer(uniffi.livekit_uniffi.wire { writeInt(payload.size); write(payload) }), out, st)
        passOn(st)
        return bytes(RustBuffer.ByValue().also { it.setValue(out) })
    }

    /** Decrypts a serialized EncryptedPayload through the foreign provider's vtable. */
    fun decrypt(foreignHandle: Long, payload: ByteArray, senderIdentity: String): ByteArray {
        val st = UniffiRustCallStatus()
        val out = RustBuffer()
        decryptionProviderVTable!!.decrypt!!.callback(
            foreignHandle, buffer(payload), buffer(senderIdentity.toByteArray()), out, st)
        passOn(st)
        val result = java.nio.ByteBuffer.wrap(bytes(RustBuffer.ByValue().also { it.setValue(out) }))
        return ByteArray(result.getInt()).also { result.get(it) }
    }

    private fun provider(handle: Long): Provider = NativeLibrary.get(handle)

    fun uniffi_livekit_datatrack_fn_method_encryptionprovider_encrypt(handle: Long, payload: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue =
        call(status, RustBuffer.ByValue()) {
            val data = java.nio.ByteBuffer.wrap(bytes(payload))
            buffer(encrypt(provider(handle).foreignHandle, ByteArray(data.getInt()).also { data.get(it) }))
        }

    fun uniffi_livekit_datatrack_fn_method_decryptionprovider_decrypt(
        handle: Long, payload: RustBuffer.ByValue, senderIdentity: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ): RustBuffer.ByValue = call(status, RustBuffer.ByValue()) {
        val plain = decrypt(provider(handle).foreignHandle, bytes(payload), String(bytes(senderIdentity), Charsets.UTF_8))
        buffer(uniffi.livekit_uniffi.wire { writeInt(plain.size); write(plain) })
    }

    fun ffi_livekit_datatrack_rustbuffer_alloc(size: Long, status: UniffiRustCallStatus): RustBuffer.ByValue =
        uniffi.livekit_net.UniffiLib.ffi_livekit_net_rustbuffer_alloc(size, status)

    fun ffi_livekit_datatrack_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        uniffi.livekit_net.UniffiLib.ffi_livekit_net_rustbuffer_free(buf, status)

    fun uniffi_livekit_datatrack_fn_init_callback_vtable_encryptionprovider(vtable: UniffiVTableCallbackInterfaceEncryptionProvider) {
        encryptionProviderVTable = vtable
    }

    fun uniffi_livekit_datatrack_fn_init_callback_vtable_decryptionprovider(vtable: UniffiVTableCallbackInterfaceDecryptionProvider) {
        decryptionProviderVTable = vtable
    }
}
