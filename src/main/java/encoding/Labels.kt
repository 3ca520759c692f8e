/*
 * Re-exports the eight app.crypto schema-encoding label objects under the encoding package.
 */
package encoding

typealias Label1 = app.crypto.Label1
typealias Label2 = app.crypto.Label2
typealias Label3 = app.crypto.Label3
typealias Label4 = app.crypto.Label4
typealias Label5 = app.crypto.Label5
typealias Label6 = app.crypto.Label6
typealias Label7 = app.crypto.Label7
typealias Label8 = app.crypto.Label8
