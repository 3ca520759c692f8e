/*
 * Holds one forwarded log record: its level, target, message, and an optional source file and
 * line.
 */
package io.livekit.uniffi

public data class LogForwardEntry (
    public var `level`: LogForwardLevel, 
    public var `target`: kotlin.String, 
    public var `file`: kotlin.String?, 
    public var `line`: kotlin.UInt?, 
    public var `message`: kotlin.String
    ) {
    public companion object
}
