/*
 * Re-exports the app.crypto frame-encoding objects and the two payload provider interfaces under
 * the datatrack package; each alias names the same type.
 */
package datatrack

typealias DataTrackFrameEncoding = app.crypto.DataTrackFrameEncoding
typealias Wide = app.crypto.Wide
typealias Empty = app.crypto.Empty
typealias Tiny = app.crypto.Tiny
typealias Extended = app.crypto.Extended
typealias Brief = app.crypto.Brief
typealias Medium = app.crypto.Medium
typealias Huge = app.crypto.Huge
typealias Plain = app.crypto.Plain
typealias PayloadEncryptor = app.crypto.PayloadEncryptor
typealias DecryptionProvider = app.crypto.DecryptionProvider
