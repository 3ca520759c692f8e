/*
 * Turns the room's local microphone on or off, then reports "connected" or "muted" to the engine's
 * listener. Any failure goes to the listener's error callback.
 */
package ru.brateria

import io.livekit.android.room.Room

internal class SetMicrophoneEnabledAction(
    private val room: Room,
    private val enabled: Boolean,
    private val engine: LiveKitRoomManager,
) {
    suspend operator fun invoke() {
        try {
            room.localParticipant.setMicrophoneEnabled(enabled)
        } catch (e: Throwable) {
            engine.listener?.onEngineError(e.message)
            // A failed toggle skips the state report.
            return
        }
        try {
            engine.listener?.onEngineStateChanged(if (enabled) "connected" else "muted")
        } catch (e: Throwable) {
            engine.listener?.onEngineError(e.message)
        }
    }
}
