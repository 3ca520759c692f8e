package api

// The livekit_datatrack API under the names its bindings import.

typealias EncryptionProvider = app.crypto.PayloadEncryptor
typealias DecryptionProvider = app.crypto.DecryptionProvider
typealias EncryptedData = app.crypto.EncryptedPayload
/**
 * Internal, so this alias is usable inside the module but is not part of its public surface.
 */
internal typealias EncryptInvoker = app.crypto.EncryptTask

/** The error of [EncryptionProvider.encrypt]. */
class EncryptionError(message: String) : kotlin.Exception(message)

/** The error of [DecryptionProvider.decrypt]. */
class StringError(message: String) : kotlin.Exception(message)

/** Errors of publishing a data track; each carries Rust's message. */
sealed class DataTrackError(message: String) : kotlin.Exception(message) {
    /**
     * One subclass per error kind; each passes its message straight to kotlin.Exception, so
     * getMessage() returns it unchanged.
     */
    class NotAvailable(message: String) : DataTrackError(message)
    class NotPublished(message: String) : DataTrackError(message)
    class Duplicate(message: String) : DataTrackError(message)
    class UnsupportedByServer(message: String) : DataTrackError(message)
    class InvalidName(message: String) : DataTrackError(message)
    class NotAllowed(message: String) : DataTrackError(message)
    class LimitReached(message: String) : DataTrackError(message)
    class Internal(message: String) : DataTrackError(message)
}

/** Errors of pushing a frame on a data track. */
sealed class PushFrameErrorReason(message: String) : kotlin.Exception(message) {
    /**
     * Only two reasons exist; each keeps the message it was built with.
     */
    class Variant1(message: String) : PushFrameErrorReason(message)
    class Variant2(message: String) : PushFrameErrorReason(message)
}
