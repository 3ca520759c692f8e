/*
 * Runs one LiveKit call room and keeps the local call state in step with it. connect creates the
 * room and starts four coroutines on the main scope: one collects room events, one connects, one
 * publishes speakers every second and one polls subscriber stats every 2.5 seconds on the default
 * dispatcher. The two loops run while the manager is active and the room is still the same
 * instance. Stats and connection-quality events both write the shared LinkState. Speaker and
 * camera lists become string signatures and reach CallManager only when they change and the
 * listener's generation matches the watch generation. disconnectRoom resets everything and hands
 * the disconnect to a separate cleanup scope.
 */
package ru.brateria

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import livekit.org.webrtc.RTCStatsReport
import java.util.ArrayList
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns at most one Room at a time; a second connect while active is ignored until disconnectRoom
 * clears the active flag.
 */
internal class LiveKitRoomManager(internal val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val speakerTracker = SpeakerTracker()
    /**
     * Kept apart from scope so the disconnect and release launched by disconnectRoom still run
     * after release() cancels scope.
     */
    private val cleanup = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes the camera toggles in setCameraEnabled and reapplyTracks so their reads and
     * writes of desiredCamera and cameraOn do not interleave.
     */
    internal val cameraLock = Mutex()
    private var room: Room? = null
    internal var listener: CallStateListener? = null
    /**
     * Renderer per participant identity, in insertion order; clearRenderers empties it.
     */
    private val renderers = LinkedHashMap<String, TextureViewRenderer>()
    /**
     * Compared by object identity, so each renderer maps to the track it was attached to and can
     * be detached from that track later.
     */
    private val boundTracks = IdentityHashMap<TextureViewRenderer, VideoTrack>()
    private var eventJob: Job? = null
    private var connectJob: Job? = null
    private var speakerJob: Job? = null
    private var statsJob: Job? = null
    /**
     * Last published camera signature; reset to empty on disconnect, so an empty camera list after
     * reconnecting is not published again.
     */
    private var videoSignature = ""
    private var publishedSpeakers = ""
    /**
     * desiredCamera is what was requested; cameraOn is what the last enable attempt achieved, and
     * both drop to false on failure.
     */
    internal var cameraOn = false
    internal var desiredCamera = false
    /**
     * Atomic because the stats coroutine on the default dispatcher and the main-thread event
     * handlers both write it.
     */
    internal val link = AtomicReference(LinkState("connected", 0.0, 0, 0))
    @Suppress("DEPRECATION")

    private val audioHandler = AudioSwitchHandler(context).apply {
        // AudioSwitch tries devices in this order: Bluetooth, then wired, then earpiece, then
        // speaker.
        preferredDeviceList = listOf(
            AudioDevice.BluetoothHeadset::class.java,
            AudioDevice.WiredHeadset::class.java,
            AudioDevice.Earpiece::class.java,
            AudioDevice.Speakerphone::class.java
        )
        audioMode = AudioManager.MODE_IN_COMMUNICATION
        audioStreamType = AudioManager.STREAM_VOICE_CALL
        audioAttributeUsageType = android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION
        audioAttributeContentType = android.media.AudioAttributes.CONTENT_TYPE_SPEECH
        audioDeviceChangeListener = { _, selected ->
            // Switch back when the system picked a device that does not match the requested route
            if (!correctingRoute && selected != null && (
                    if (desiredRoute == "speaker") selected !is AudioDevice.Speakerphone
                    else if (desiredRoute == "bluetooth") selected !is AudioDevice.BluetoothHeadset
                    else selected is AudioDevice.Speakerphone
                )
            ) {
                // For the earpiece route only a switch to the speakerphone is corrected; Bluetooth
                // or wired selections are left alone. correctingRoute is set during
                // selectPreferredDevice's own selectDevice call, so a change reported during that
                // call is not corrected again.
                selectPreferredDevice()
            }
        }
    }
    /**
     * Only "speaker" and "bluetooth" are matched by name; any other value picks the earpiece, or
     * wired when there is no earpiece.
     */
    private var desiredRoute = "earpiece"
    internal var active = false
    private var correctingRoute = false

    /**
     * Sums packet counts over all inbound audio streams, while jitter keeps the last audio
     * stream's value and round trip comes from the nominated candidate pair. Example: 5 lost and
     * 95 received give 5%, and a 0.12 s round trip becomes 120 ms; round trip is clamped to
     * 0..10000 ms and jitter to 0..5000 ms.
     */
    private fun onSubscriberStats(report: RTCStatsReport) {
        var lost = 0.0
        var received = 0.0
        var roundTrip = 0.0
        var jitter = 0.0
        for (stats in report.statsMap.values) {
            val type = stats.type
            val members = stats.members
            if (type == "inbound-rtp" && "audio" == members["kind"]) {
                lost += numberOf(members["packetsLost"])
                received += numberOf(members["packetsReceived"])
                jitter = numberOf(members["jitter"])
            }
            if (type == "candidate-pair" && members["nominated"] == true) {
                roundTrip = numberOf(members["currentRoundTripTime"])
            }
        }
        val total = received + lost
        val lossPercent = if (total > 0.0) lost * 100.0 / total else 0.0
        val rttMs = (roundTrip * 1000.0).toInt().coerceIn(0, 10000)
        val jitterMs = (jitter * 1000.0).toInt().coerceIn(0, 5000)
        // While the status is "reconnecting" the stats do not override it; only a
        // connection-quality event can move the link back out of that state. The status is read
        // and replaced in one atomic update, so a quality event that lands meanwhile is kept.
        link.updateAndGet { current ->
            val nextStatus = if (current.status != "reconnecting") LinkQuality.classify(rttMs, jitterMs, lossPercent) else current.status
            LinkState(nextStatus, lossPercent, rttMs, jitterMs)
        }
    }

    /**
     * LOST maps to "reconnecting" and POOR to "unstable". Any other quality reclassifies from the
     * last stored metrics, which is the way back out of "reconnecting". Only the status is
     * replaced; the metrics are kept.
     */
    internal fun onConnectionQualityChanged(quality: ConnectionQuality) {
        val status = when (quality) {
            ConnectionQuality.LOST -> "reconnecting"
            ConnectionQuality.POOR -> "unstable"
            else -> {
                val lossPercent = link.get().packetLoss
                LinkQuality.classify(link.get().rttMs, link.get().jitterMs, lossPercent)
            }
        }
        setLinkState(link.get().copy(status = status))
    }

    /**
     * Null when there is no camera publication or its track is not a local video track.
     */
    internal fun localCameraTrack(): LocalVideoTrack? {
        return room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
    }

    /**
     * The local participant is always listed with its real microphone state. Remote participants
     * without an identity are skipped and are always marked as microphone-enabled.
     */
    internal fun publishSpeakers() {
        val current = room ?: return
        val entries = ArrayList<SpeakerEntry>()
        val local: Participant = current.localParticipant
        entries.add(
            SpeakerEntry(
                local.identity?.value ?: "",
                local.name ?: "",
                true,
                local.isMicrophoneEnabled(),
                local.audioLevel
            )
        )
        for (participant in current.remoteParticipants.values) {
            val remoteIdentity = participant.identity?.value ?: continue
            entries.add(SpeakerEntry(remoteIdentity, participant.name ?: "", false, true, participant.audioLevel))
        }
        val ordered = speakerTracker.selectSpeakers(System.currentTimeMillis(), entries)
        val ids = ArrayList<String>()
        val names = ArrayList<String>()
        // Empty ids and empty names are dropped separately, so the two lists can differ in length.
        for (entry in ordered) {
            if (entry.id.isNotEmpty()) {
                ids.add(entry.id)
            }
            if (entry.name.isNotEmpty()) {
                names.add(entry.name)
            }
        }
        // Example: ids a and b with one name Ann give "a,b|Ann". The signature is stored even when
        // the generation check below fails, so that list is not offered again.
        val signature = ids.joinToString(",") + "|" + names.joinToString(",")
        if (signature != publishedSpeakers) {
            publishedSpeakers = signature
            val callback = listener
            if (callback != null && callback.generation == CallManager.getWatchGeneration()) {
                CallManager.setSpeakers(ids, names)
            }
        }
    }

    /**
     * Exceptions are swallowed so the polling loop in connect keeps running.
     */
    internal fun pollSubscriberStats() {
        val current = room ?: return
        try {
            current.getSubscriberRTCStats { report -> onSubscriberStats(report) }
        } catch (_: Throwable) {
        }
    }

    /**
     * Missing or non-numeric stat members count as 0.0.
     */
    private fun numberOf(value: Any?): Double {
        return (value as? Number)?.toDouble() ?: 0.0
    }

    fun clearRenderers() {
        // Copies before clearing so the loop works on a snapshot. Each detach and release has its
        // own try, so one failing renderer does not stop the rest.
        val list = ArrayList(renderers.values)
        renderers.clear()
        for (renderer in list) {
            try {
                boundTracks.remove(renderer)?.removeRenderer(renderer)
            } catch (_: Throwable) {
            }
            try {
                renderer.release()
            } catch (_: Throwable) {
            }
        }
        // Also drops bindings for renderers that were no longer in the map.
        boundTracks.clear()
    }

    fun setLinkState(state: LinkState) {
        link.set(state)
    }

    /**
     * Uses the room's handler while connected and the manager's own handler otherwise. Returns
     * without selecting when the wanted device type is unavailable or already selected, compared
     * by device class.
     */
    fun selectPreferredDevice() {
        val handler = room?.audioSwitchHandler ?: audioHandler
        val devices = handler.availableAudioDevices
        val preferred = when (desiredRoute) {
            "speaker" -> devices.filterIsInstance<AudioDevice.Speakerphone>().firstOrNull()
            "bluetooth" -> devices.filterIsInstance<AudioDevice.BluetoothHeadset>().firstOrNull()
            else -> devices.filterIsInstance<AudioDevice.Earpiece>().firstOrNull() ?:
                devices.filterIsInstance<AudioDevice.WiredHeadset>().firstOrNull()
        } ?: return
        if (handler.selectedAudioDevice?.javaClass == preferred.javaClass) {
            return
        }
        correctingRoute = true
        try {
            handler.selectDevice(preferred)
        } finally {
            correctingRoute = false
        }
    }

    /**
     * Without a room, the request is only recorded and cameraOn reported as off. With a room,
     * desiredCamera is read inside the lock, so queued calls apply the latest request: enable then
     * disable in quick succession makes both coroutines disable.
     */
    fun setCameraEnabled(enabled: Boolean) {
        desiredCamera = enabled
        val current = room ?: run {
            cameraOn = false
            updateVideoSignature()
            return
        }
        scope.launch {
            cameraLock.withLock {
                try {
                    current.localParticipant.setCameraEnabled(desiredCamera)
                    // Counts as on only if a local camera track actually exists after enabling.
                    cameraOn = desiredCamera && localCameraTrack() != null
                } catch (_: Throwable) {
                    desiredCamera = false
                    cameraOn = false
                }
            }
            updateVideoSignature()
        }
    }

    /**
     * Asynchronous and best effort; failures are ignored and nothing happens without a room.
     */
    fun setMicrophoneEnabled(enabled: Boolean) {
        val current = room ?: return
        scope.launch {
            try {
                current.localParticipant.setMicrophoneEnabled(enabled)
            } catch (_: Throwable) {
            }
        }
    }

    fun setPreferredRoute(value: String?) {
        // Null, empty or "earpiece" all store "earpiece"; other strings are stored unchanged.
        desiredRoute = value.takeUnless { it.isNullOrEmpty() || it == "earpiece" } ?: "earpiece"
        applyAudioRoute()
    }

    /**
     * Retries the camera only when the requested and actual states differ. On success it sets
     * cameraOn to the request without checking for a track, unlike setCameraEnabled.
     */
    fun reapplyTracks() {
        if (room == null) {
            return
        }
        scope.launch {
            val current = room ?: return@launch
            cameraLock.withLock {
                if (desiredCamera != cameraOn) {
                    try {
                        current.localParticipant.setCameraEnabled(desiredCamera)
                        cameraOn = desiredCamera
                    } catch (_: Throwable) {
                        desiredCamera = false
                        cameraOn = false
                    }
                }
            }
            updateVideoSignature()
        }
    }

    fun updateMirror() {
        val current = room ?: return
        val identity = current.localParticipant.identity?.value ?: return
        val renderer = renderers[identity] ?: return
        val track = boundTracks[renderer] ?: return
        // The local preview is mirrored unless the camera is known to face back; an unknown
        // position counts as mirrored.
        renderer.setMirror((track as? LocalVideoTrack)?.options?.position != CameraPosition.BACK)
    }

    /**
     * Returns null without a room, for an unknown identity, when there is no unmuted camera video
     * track, or when renderer setup throws.
     */
    fun createRenderer(renderActivity: CallActivity, identity: String): TextureViewRenderer? {
        val current = room ?: return null
        val participant: Participant = if (identity == current.localParticipant.identity?.value) {
            current.localParticipant
        } else {
            current.remoteParticipants.values.firstOrNull { it.identity?.value == identity } ?: return null
        }
        val track = participant.getTrackPublication(Track.Source.CAMERA)
            ?.takeIf { it.track is VideoTrack && !it.muted }
            ?.track as? VideoTrack ?: return null
        return try {
            TextureViewRenderer(renderActivity).apply {
                current.initVideoRenderer(this)
                // Only the local participant's view can be mirrored; remote video is never
                // mirrored.
                setMirror(identity == current.localParticipant.identity?.value &&
                    (track as? LocalVideoTrack)?.options?.position != CameraPosition.BACK)
                track.addRenderer(this)
                boundTracks[this] = track
                renderers[identity] = this
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun connect(url: String, token: String, callListener: CallStateListener) {
        if (active) {
            return
        }
        // Set before any async work so a second connect call returns at once.
        active = true
        listener = callListener
        callListener.onEngineStateChanged("connecting")
        // The room shares audioHandler, so the route rules in its device listener also apply while
        // connected.
        val current = LiveKit.create(context, RoomOptions(
            adaptiveStream = true,
            dynacast = true
        ), LiveKitOverrides(audioOptions = AudioOptions(
            audioOutputType = AudioType.CallAudioType(),
            audioHandler = audioHandler
        )))
        room = current
        eventJob = scope.launch {
            current.events.collect { event ->
                when (event) {
                    is RoomEvent.ActiveSpeakersChanged -> publishSpeakers()
                    is RoomEvent.ConnectionQualityChanged -> onConnectionQualityChanged(event.quality)
                    is RoomEvent.TrackMuted,
                    is RoomEvent.TrackUnmuted,
                    is RoomEvent.TrackPublished,
                    is RoomEvent.TrackUnpublished,
                    is RoomEvent.TrackSubscribed,
                    is RoomEvent.TrackUnsubscribed -> updateVideoSignature()
                    else -> {}
                }
            }
        }
        connectJob = scope.launch {
            try {
                current.connect(url, token)
                callListener.onEngineStateChanged("connected")
                applyAudioRoute()
                updateVideoSignature()
            } catch (_: Throwable) {
                callListener.onEngineStateChanged("ended")
                disconnectRoom()
            }
        }
        speakerJob = scope.launch {
            while (active) {
                delay(1_000)
                // A new or cleared room breaks the loop even if the manager is active again.
                if (room === current) publishSpeakers() else break
            }
        }
        statsJob = scope.launch(Dispatchers.Default) {
            while (active) {
                delay(2_500)
                if (room === current) pollSubscriberStats() else break
            }
        }
    }

    fun switchCamera() {
        // Runs on the main scope, so it is cancelled by release().
        scope.launch { SwitchCameraCoroutine(this@LiveKitRoomManager)() }
    }

    fun getLinkState(): LinkState {
        return link.get()
    }

    /**
     * Disconnects before cancelling scope and before clearing the listener, so "disconnected"
     * still reaches the listener.
     */
    fun release() {
        disconnectRoom()
        scope.cancel()
        listener = null
    }

    fun disconnectRoom() {
        // Makes repeated calls no-ops, so "disconnected" is reported once per session.
        if (!active && room == null) {
            return
        }
        active = false
        desiredCamera = false
        cameraOn = false
        videoSignature = ""
        connectJob?.cancel()
        eventJob?.cancel()
        statsJob?.cancel()
        speakerJob?.cancel()
        speakerJob = null
        publishedSpeakers = ""
        clearRenderers()
        val current = room
        // Cleared before the async disconnect so the speaker and stats loops see a different room
        // and stop.
        room = null
        if (current != null) {
            cleanup.launch {
                try {
                    current.disconnect()
                } catch (_: Throwable) {
                } finally {
                    current.release()
                }
            }
        }
        listener?.let { it.onEngineStateChanged("disconnected") }
    }

    /**
     * Does nothing if the audio service is unavailable. On Android S and later, the communication
     * device is set before speakerphone is toggled and set again after it for non-speaker routes.
     * selectPreferredDevice then brings AudioSwitch's selection in line.
     */
    fun applyAudioRoute() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val speaker = desiredRoute == "speaker"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.findRouteDevice()
                ?.let(audioManager::setCommunicationDevice)
        }
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = speaker
        if (!speaker && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.findRouteDevice()
                ?.let(audioManager::setCommunicationDevice)
        }
        selectPreferredDevice()
    }

    fun isMicrophoneMuted(): Boolean {
        // Reports unmuted when there is no room.
        return room?.localParticipant?.isMicrophoneEnabled()?.not() ?: false
    }

    fun isCameraRequested(): Boolean {
        return desiredCamera
    }

    /**
     * Returns null when no output of the wanted type exists. Bluetooth accepts SCO or BLE headset
     * or speaker; the default route prefers the earpiece, then wired headset or headphones.
     */
    fun AudioManager.findRouteDevice(): AudioDeviceInfo? {
        val devices = getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (desiredRoute == "speaker") {
            return devices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        }
        if (desiredRoute == "bluetooth") {
            return devices.find {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            }
        }
        return devices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            ?: devices.find {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            }
    }

    /**
     * The local identity is listed only while the camera is requested and its camera track is
     * unmuted video; remote participants are listed with an unmuted camera video track. Example:
     * remotes b and a give signature "a,b", while the list itself stays unsorted.
     */
    fun updateVideoSignature() {
        val list = ArrayList<String>()
        val current = room
        if (current != null) {
            val localIdentity = current.localParticipant.identity?.value
            val publication = current.localParticipant.getTrackPublication(Track.Source.CAMERA)
            if (!localIdentity.isNullOrEmpty() && desiredCamera && publication != null) {
                if (publication.track is VideoTrack && !publication.muted) {
                    list.add(localIdentity)
                }
            }
            for (participant in current.remoteParticipants.values) {
                val remoteIdentity = participant.identity?.value ?: continue
                val remotePublication = participant.getTrackPublication(Track.Source.CAMERA) ?: continue
                if (remotePublication.track is VideoTrack && !remotePublication.muted) {
                    list.add(remoteIdentity)
                }
            }
        }
        val signature = list.sorted().joinToString(",")
        // An unchanged signature still refreshes the local mirror, which follows a camera switch.
        if (signature == videoSignature) {
            updateMirror()
            return
        }
        videoSignature = signature
        val callback = listener
        if (callback != null && callback.generation == CallManager.getWatchGeneration()) {
            CallManager.setCameras(list)
        }
    }

    companion object {
        // The device-change listener's check, for callers that hold the manager.
        @JvmStatic
        fun correctRoute(manager: LiveKitRoomManager, devices: List<AudioDevice>, selected: AudioDevice?) {
            // Does nothing when no device listener is set.
            manager.audioHandler.audioDeviceChangeListener?.invoke(devices, selected)
        }
    }
}
