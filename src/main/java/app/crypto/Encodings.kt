package app.crypto

/** The encoding of a data track's schema; tags 1 to 8, then [CustomLabel] (9). */
sealed class DataTrackSchemaEncoding

/**
 * Objects, so each encoding is a single instance; compare with == or match with is.
 */
object Label1 : DataTrackSchemaEncoding()
object Label2 : DataTrackSchemaEncoding()
object Label3 : DataTrackSchemaEncoding()
object Label4 : DataTrackSchemaEncoding()
object Label5 : DataTrackSchemaEncoding()
object Label6 : DataTrackSchemaEncoding()
object Label7 : DataTrackSchemaEncoding()
object Label8 : DataTrackSchemaEncoding()

/** The encoding of a data track's frames; tags 1 to 8, then [CustomName] (9). */
sealed class DataTrackFrameEncoding

/**
 * Singletons like the schema labels; a when over this sealed class must cover every one.
 */
object Wide : DataTrackFrameEncoding()
object Empty : DataTrackFrameEncoding()
object Tiny : DataTrackFrameEncoding()
object Extended : DataTrackFrameEncoding()
object Brief : DataTrackFrameEncoding()
object Medium : DataTrackFrameEncoding()
object Huge : DataTrackFrameEncoding()
object Plain : DataTrackFrameEncoding()

/** Errors of publishing a data track (lifted by DataTrackErrorConverter). */
typealias PublishException = api.DataTrackError
