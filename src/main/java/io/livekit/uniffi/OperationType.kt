/*
 * Enumerates four operation kinds: create, update, delete and reaction.
 */
package io.livekit.uniffi

public enum class OperationType {
    
    CREATE,
    UPDATE,
    DELETE,
    REACTION
    ;
    public companion object
}
