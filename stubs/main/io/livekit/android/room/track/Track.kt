// Stand-in for the LiveKit Android SDK's tracks (io.livekit.android.room.track): tracks, publications,
// camera position and renderers attached to video tracks; no media flows through them.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE }
}

open class VideoTrack(name: String) : Track(name) {
    val renderers = LinkedHashSet<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) {
        renderers.add(renderer)
    }

    fun removeRenderer(renderer: TextureViewRenderer) {
        renderers.remove(renderer)
    }
}

enum class CameraPosition { FRONT, BACK }

data class LocalVideoTrackOptions(val position: CameraPosition? = CameraPosition.FRONT)

class LocalVideoTrack(name: String, var options: LocalVideoTrackOptions = LocalVideoTrackOptions()) : VideoTrack(name) {
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        // deviceId is ignored, and a null position is stored as given; the SDK switches the
        // capturer.
        options = options.copy(position = position)
    }
}

class TrackPublication(val source: Track.Source, val track: Track?) {
    var muted = false
}
