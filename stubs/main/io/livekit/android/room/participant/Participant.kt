// Stand-in for the LiveKit Android SDK's participants (io.livekit.android.room.participant): the local
// participant's microphone and camera flags follow setMicrophoneEnabled/setCameraEnabled, and each change
// is emitted as a room event.
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

open class Participant(val room: Room) {
    data class Identity(val value: String)

    var identity: Identity? = null
    var name: String? = null
    /**
     * Nothing here ever updates this from 0, while the SDK updates it from the server's speaker
     * reports.
     */
    var audioLevel = 0f
    protected val publications = LinkedHashMap<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]

    fun isMicrophoneEnabled(): Boolean = publications[Track.Source.MICROPHONE]?.muted == false
}

class RemoteParticipant(room: Room) : Participant(room)

class LocalParticipant(room: Room) : Participant(room) {
    /**
     * This only records a publication and always returns true, while the SDK captures and
     * publishes a real microphone track.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        room.requireConnected()
        val current = publications[Track.Source.MICROPHONE]
        if (current == null) {
            if (!enabled) return true
            val publication = TrackPublication(Track.Source.MICROPHONE, Track("microphone"))
            publications[Track.Source.MICROPHONE] = publication
            room.emit(RoomEvent.TrackPublished(room, publication, this))
        } else if (current.muted == enabled) {
            current.muted = !enabled
            room.emit(if (enabled) RoomEvent.TrackUnmuted(room, current, this) else RoomEvent.TrackMuted(room, current, this))
        }
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        room.requireConnected()
        val current = publications[Track.Source.CAMERA]
        if (enabled && current == null) {
            val publication = TrackPublication(Track.Source.CAMERA, LocalVideoTrack("camera"))
            publications[Track.Source.CAMERA] = publication
            room.emit(RoomEvent.TrackPublished(room, publication, this))
        } else if (!enabled && current != null) {
            publications.remove(Track.Source.CAMERA)
            room.emit(RoomEvent.TrackUnpublished(room, current, this))
        }
        return true
    }

    internal fun clear() {
        publications.clear()
    }
}
