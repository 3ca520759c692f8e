/*
 * Lets this package refer to its ByteArrayConverter as FfiConverterByteArray.
 */
package uniffi.livekit_common

internal typealias FfiConverterByteArray = ByteArrayConverter
