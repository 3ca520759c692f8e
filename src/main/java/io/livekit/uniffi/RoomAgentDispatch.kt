package io.livekit.uniffi

/**
 * None of these fields has a default, so every value must be supplied.
 */
data class RoomAgentDispatch(
    /**
     * Name of the agent to dispatch.
     */
    var `agentName`: kotlin.String, 
    var `metadata`: kotlin.String, 
    var `restartPolicy`: kotlin.Int, 
    var `deployment`: kotlin.String, 
    var `attributes`: Map<String, String>
) {
    companion object
}
