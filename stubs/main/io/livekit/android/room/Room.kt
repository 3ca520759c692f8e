// Stand-in for the LiveKit Android SDK's io.livekit.android.room.Room. Without a media server, connect
// checks the livekit_url and token it is given, takes the local identity and name from the token (a JWT
// with "sub" and "name"), starts the audio handler and emits Connected and the local connection quality.
// Subscriber stats come from this room's own counters: audio packets counted since connect.
package io.livekit.android.room

import android.util.Base64
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.MutableSharedFlow
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport
import org.json.JSONObject
import java.net.URI

class Room(val audioSwitchHandler: AudioSwitchHandler?) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = EventListenable(flow)
    val localParticipant = LocalParticipant(this)
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = LinkedHashMap()
    private var connectedAt = 0L

    /**
     * No server is contacted here: the URL is only checked, and the token's middle part is decoded
     * locally for identity and name, while the SDK opens a signal connection to the LiveKit
     * server.
     */
    suspend fun connect(url: String, token: String) {
        val uri = URI(url)
        require(uri.scheme in setOf("ws", "wss", "http", "https") && !uri.host.isNullOrEmpty()) { "bad livekit url: $url" }
        require(token.isNotBlank()) { "empty livekit token" }
        val parts = token.split('.')
        val claims = if (parts.size == 3) JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))) else JSONObject()
        localParticipant.identity = Participant.Identity(claims.optString("sub", token))
        localParticipant.name = claims.optString("name", "")
        audioSwitchHandler?.start()
        connectedAt = System.currentTimeMillis()
        emit(RoomEvent.Connected(this))
        emit(RoomEvent.ConnectionQualityChanged(this, localParticipant, ConnectionQuality.EXCELLENT))
    }

    fun disconnect() {
        if (connectedAt == 0L) return
        connectedAt = 0L
        localParticipant.clear()
        audioSwitchHandler?.stop()
        flow.tryEmit(RoomEvent.Disconnected(this, null))
    }

    fun release() {
        disconnect()
    }

    /**
     * The body is empty here, while the SDK initialises the renderer with the room's EGL context.
     */
    fun initVideoRenderer(renderer: TextureViewRenderer) {
    }

    /**
     * The numbers are made from elapsed time rather than a peer connection: one packet per 20 ms
     * since connect, so 1 s gives 50, and 0 when not connected.
     */
    fun getSubscriberRTCStats(callback: (RTCStatsReport) -> Unit) {
        val now = System.currentTimeMillis()
        val received = if (connectedAt == 0L) 0L else (now - connectedAt) / 20
        val stats = LinkedHashMap<String, RTCStats>()
        stats["inbound-audio"] = RTCStats(now * 1000, "inbound-rtp", "inbound-audio",
            mapOf("kind" to "audio", "packetsReceived" to received, "packetsLost" to 0L, "jitter" to 0.0))
        stats["pair"] = RTCStats(now * 1000, "candidate-pair", "pair",
            mapOf("nominated" to true, "currentRoundTripTime" to 0.0))
        callback(RTCStatsReport(now * 1000, stats))
    }

    internal fun requireConnected() {
        check(connectedAt != 0L) { "room not connected" }
    }

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }
}
