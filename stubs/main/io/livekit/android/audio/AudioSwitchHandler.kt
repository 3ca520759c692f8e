// Stand-in for the LiveKit Android SDK's io.livekit.android.audio.AudioSwitchHandler: it hands the device
// work on to the real com.twilio.audioswitch.AudioSwitch while the room is connected.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler(private val context: Context) {
    var preferredDeviceList: List<Class<out AudioDevice>>? = null
    var audioMode = AudioManager.MODE_IN_COMMUNICATION
    var audioStreamType = AudioManager.STREAM_VOICE_CALL
    var audioAttributeUsageType = AudioAttributes.USAGE_VOICE_COMMUNICATION
    var audioAttributeContentType = AudioAttributes.CONTENT_TYPE_SPEECH
    var audioDeviceChangeListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
    private var audioSwitch: AudioSwitch? = null

    val availableAudioDevices: List<AudioDevice>
        get() = audioSwitch?.availableAudioDevices ?: emptyList()

    val selectedAudioDevice: AudioDevice?
        get() = audioSwitch?.selectedAudioDevice

    fun start() {
        if (audioSwitch != null) return
        val list = preferredDeviceList
        val created = if (list == null) AudioSwitch(context) else AudioSwitch(context, loggingEnabled = false, preferredDeviceList = list)
        audioSwitch = created
        created.start { devices, selected -> audioDeviceChangeListener?.invoke(devices, selected) }
        created.activate()
    }

    fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }

    fun selectDevice(device: AudioDevice?) {
        audioSwitch?.selectDevice(device)
    }
}
