/*
 * Enumerates log filter settings: OFF, then levels ERROR through TRACE.
 */
package io.livekit.uniffi

public enum class LogForwardFilter {
    
    OFF,
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE
    ;
    public companion object
}
