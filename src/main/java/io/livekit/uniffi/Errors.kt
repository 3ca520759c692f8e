/*
 * Declares the exceptions that native calls raise for data streams and for packet delivery. Each
 * sealed hierarchy has a companion ErrorHandler that lifts a failed call's RustBuffer into a
 * subclass through its FfiConverter; onPacketsAvailable passes
 * PacketDeliveryException.ErrorHandler for this. Subclasses with fields build their message from
 * them, and the others keep the default message.
 */
package io.livekit.uniffi

import uniffi.livekit_net.RustBuffer

/** Errors of the data streams (tags 1 to 15 on the wire, in the order declared here). */
sealed class DataStreamException : kotlin.Exception() {
    class AlreadyClosed : DataStreamException()

    /**
     * For a reason of "eof" the message reads reason=eof; Utf8, Io and
     * PacketDeliveryException.Failed use the same form.
     */
    class AbnormalEnd(val reason: String) : DataStreamException() {
        override val message get() = "reason=$reason"
    }

    class Utf8(val reason: String) : DataStreamException() {
        override val message get() = "reason=$reason"
    }

    class InvalidHeader : DataStreamException()

    class MissedChunk : DataStreamException()

    class LengthExceeded : DataStreamException()

    class Incomplete : DataStreamException()

    class SendFailed : DataStreamException()

    class Io(val reason: String) : DataStreamException() {
        override val message get() = "reason=$reason"
    }

    class Internal : DataStreamException()

    /**
     * Both fields are EncryptionType values, and the message joins their string forms as
     * expected=..., received=....
     */
    class EncryptionTypeMismatch(val expected: EncryptionType, val received: EncryptionType) : DataStreamException() {
        override val message get() = "expected=$expected, received=$received"
    }

    class HeaderTooLarge : DataStreamException()

    class PayloadTooLarge : DataStreamException()

    class Decompression : DataStreamException()

    class InvalidFileName : DataStreamException()

    /**
     * The companion is named ErrorHandler, so call sites can pass DataStreamException.ErrorHandler
     * as the error converter.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<DataStreamException> {
        override fun lift(error_buf: RustBuffer.ByValue): DataStreamException = FfiConverterTypeDataStreamError.lift(error_buf)
    }
}

/** The error of OutgoingDataStreamManagerDelegate.onPacketsAvailable. */
sealed class PacketDeliveryException : kotlin.Exception() {
    class Failed(val reason: String) : PacketDeliveryException() {
        override val message get() = "reason=$reason"
    }

    /**
     * PacketDeliveryException has only the Failed case, and its lifting goes through
     * FfiConverterTypePacketDeliveryError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PacketDeliveryException> {
        override fun lift(error_buf: RustBuffer.ByValue): PacketDeliveryException = FfiConverterTypePacketDeliveryError.lift(error_buf)
    }
}
