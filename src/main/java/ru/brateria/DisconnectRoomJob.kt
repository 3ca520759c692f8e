/*
 * Turns off the local camera and microphone, ignoring failures from either, then disconnects.
 */
package ru.brateria

import io.livekit.android.room.Room

internal suspend fun disconnectRoomJob(current: Room) {
    runCatching { current.localParticipant.setCameraEnabled(false) }
    runCatching { current.localParticipant.setMicrophoneEnabled(false) }
    current.disconnect()
}
