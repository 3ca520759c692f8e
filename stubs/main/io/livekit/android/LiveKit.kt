// Stand-in for the LiveKit Android SDK (io.livekit.android: LiveKit.create and its options). The SDK's
// WebRTC engine needs Android native libraries and a media server, so this plain stand-in builds a Room
// that keeps its state locally (see Room).
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room

class RoomOptions(val adaptiveStream: Boolean = false, val dynacast: Boolean = false)

sealed class AudioType {
    class CallAudioType : AudioType()
}

class AudioOptions(val audioOutputType: AudioType? = null, val audioHandler: AudioSwitchHandler? = null)

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(overrides.audioOptions?.audioHandler ?: AudioSwitchHandler(appContext))
}
