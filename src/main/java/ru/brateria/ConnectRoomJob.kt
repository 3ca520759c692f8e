/*
 * Connects the room, turns on the microphone, reports "connected" and applies the audio route
 * three times over about 1.6 s; connection failures are reported and end in a disconnect.
 */
package ru.brateria

import io.livekit.android.room.Room
import kotlinx.coroutines.delay

internal suspend fun LiveKitRoomManager.connectRoomJob(room: Room, url: String, token: String) {
    try {
        room.connect(url, token)

        room.localParticipant.setMicrophoneEnabled(true)
        listener?.onEngineStateChanged("connected")
        applyAudioRoute()
        // Two more passes follow, at 400 ms and at 1,600 ms after the first, each skipped once the
        // manager stops being active.
        delay(400)
        if (active) applyAudioRoute()
        delay(1200)
        if (active) applyAudioRoute()
    } catch (t: Throwable) {
        // A failure after the manager went inactive is swallowed with no report or second
        // disconnect.
        if (active) {
            listener?.onEngineError(t.message ?: "Не удалось подключиться к звонку")
            disconnectRoom()
        }
    }
}
