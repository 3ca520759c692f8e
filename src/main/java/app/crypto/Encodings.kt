package app.crypto

/** The encoding of a data track's schema; tags 1 to 8, then [CustomLabel] (9). */
sealed class LabelBase

object Label1 : LabelBase()
object Label2 : LabelBase()
object Label3 : LabelBase()
object Label4 : LabelBase()
object Label5 : LabelBase()
object Label6 : LabelBase()
object Label7 : LabelBase()
object Label8 : LabelBase()

/** The encoding of a data track's frames; tags 1 to 8, then [CustomName] (9). */
sealed class NameBase

object Wide : NameBase()
object Empty : NameBase()
object Tiny : NameBase()
object Extended : NameBase()
object Brief : NameBase()
object Medium : NameBase()
object Huge : NameBase()
object Plain : NameBase()

/** Errors of publishing a data track (lifted by DataTrackErrorConverter). */
typealias PublishException = api.DataTrackError

/** Errors of pushing a frame (lifted by SmallEnumConverter). */
typealias PushFrameErrorReason = api.SmallEnum
