/*
 * Collects the room's event stream for the whole session and turns each event into listener
 * callbacks and manager state updates. Lifecycle events report state strings, and reconnect events
 * also rewrite the link status. Quality changes for the local participant go to
 * onConnectionQualityChanged. Track events refresh the video signature while the manager is
 * active.
 */
package ru.brateria

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

internal suspend fun LiveKitRoomManager.roomEventCollector(room: Room) {
    try {
        // collect suspends until cancellation or an exception, and cancellation also throws, so
        // both end in the catch below.
        room.events.events.collect { event ->
            when (event) {
                is RoomEvent.Connected -> {
                    listener?.onEngineStateChanged("connected")
                    applyAudioRoute()
                }
                is RoomEvent.Reconnecting -> {
                    // copy keeps the last packet loss, RTT and jitter and changes only the status.
                    setLinkState(link.get().copy(status = "reconnecting"))
                    listener?.onEngineStateChanged("reconnecting")
                }
                is RoomEvent.Reconnected -> {
                    setLinkState(link.get().copy(status = "connected"))
                    listener?.onEngineStateChanged("connected")
                }
                is RoomEvent.Disconnected ->
                    listener?.onEngineStateChanged("disconnected")
                is RoomEvent.FailedToConnect ->
                    listener?.onEngineError(
                        event.error?.message ?: "Не удалось подключиться к звонку",
                    )
                is RoomEvent.ConnectionQualityChanged -> {
                    // Quality changes of remote participants are ignored.
                    if (event.participant == room.localParticipant) {
                        onConnectionQualityChanged(event.quality)
                    }
                }
                is RoomEvent.TrackSubscribed,
                is RoomEvent.TrackUnsubscribed,
                is RoomEvent.TrackMuted,
                is RoomEvent.TrackUnmuted,
                is RoomEvent.TrackPublished,
                is RoomEvent.TrackUnpublished,
                is RoomEvent.LocalTrackSubscribed -> if (active) updateVideoSignature()
                is RoomEvent.TrackPublicationFailed -> {
                    // Only a failed video publication is handled: both the desired and current
                    // camera flags are cleared before the error is reported and the signature
                    // refreshed.
                    if (active && event.track is VideoTrack) {
                        desiredCamera = false
                        cameraOn = false
                        listener?.onEngineError("Камера не включилась")
                        updateVideoSignature()
                    }
                }
                is RoomEvent.ActiveSpeakersChanged -> Unit
                else -> Unit
            }
        }
    } catch (t: Throwable) {
        // Errors, cancellation included, are reported only while the manager is active; otherwise
        // the collector ends silently.
        if (active) listener?.onEngineError(t.message)
    }
}
