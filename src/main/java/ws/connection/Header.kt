/*
 * Holds one header entry as a mutable name and value pair.
 */
package ws.connection

data class Header(
    var name: String,
    var value: String
)
