package uniffi.livekit_net

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * Lowers a Kotlin value into what crosses the native boundary.
 */
public interface FfiConverter<KotlinType> {
    fun lower(value: KotlinType): RustBuffer.ByValue
}

/**
 * Converter of a type that crosses the boundary serialized in a RustBuffer.
 */
public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType> {
    fun lift(value: RustBuffer.ByValue): KotlinType

    fun read(buffer: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buffer: ByteBuffer)

    /**
     * By default lowering goes through ConverterHelper; FfiConverterString overrides it.
     */
    override fun lower(value: KotlinType): RustBuffer.ByValue = ConverterHelper.lowerIntoRustBuffer(this, value)
}

/**
 * A string on its own crosses as its raw UTF-8 bytes; inside a record it is written with a 4-byte
 * length (StringConverter.write).
 */
public object FfiConverterString : StringConverter() {
    override fun lower(value: String): RustBuffer.ByValue {
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        // A lone surrogate in value makes encode throw instead of writing a replacement character.
        val byteBuf = encoder.encode(CharBuffer.wrap(value))
        // Sized by encoded bytes, not characters: "é" is one char but two bytes.
        val rbuf = RustBuffer.alloc(byteBuf.limit().toLong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }
}

/**
 * These aliases map the FfiConverter… names to the converters of this package.
 */
typealias FfiConverterHelper = ConverterHelper
typealias FfiConverterByteArray = ByteArrayConverter
typealias RustBufferValueConverter = ByteArrayConverter
typealias FfiConverterThrowable = ErrorEnumConverter
typealias FfiConverterTypeError = ErrorEnumConverter
typealias FfiConverterRequestKind = HttpMethodConverter
typealias FfiConverterHttpResponse = HttpResponseConverter
typealias FfiConverterConnectResult = HandleConverter
typealias FfiConverterList = StringPairListConverter
typealias WsConnectionHandleImpl = WsConnectionHandle
