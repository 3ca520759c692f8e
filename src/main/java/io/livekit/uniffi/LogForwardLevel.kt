/*
 * Enumerates the level carried by each LogForwardEntry, ERROR through TRACE.
 */
package io.livekit.uniffi

public enum class LogForwardLevel {
    
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE
    ;
    public companion object
}
