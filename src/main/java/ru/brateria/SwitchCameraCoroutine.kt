/*
 * Flips the local camera between front and back while holding the engine's camera lock, so
 * overlapping switch requests run one at a time. After a successful switch it refreshes mirroring.
 * A missing track, a camera that is off, or a failed switch each produce a listener error.
 */
package ru.brateria

import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import kotlinx.coroutines.sync.withLock

internal class SwitchCameraCoroutine(
    private val engine: LiveKitRoomManager,
) {
    suspend operator fun invoke() {
        engine.cameraLock.withLock {
            val track: LocalVideoTrack? = engine.localCameraTrack()
            if (track != null && engine.cameraOn) {
                // Any position other than BACK, including FRONT, switches to BACK.
                val newPos =
                    if (track.options.position == CameraPosition.BACK) {
                        CameraPosition.FRONT
                    } else {
                        CameraPosition.BACK
                    }
                try {
                    track.switchCamera(position = newPos)
                    engine.updateMirror()
                } catch (_: Throwable) {
                    engine.listener?.onEngineError("Не удалось переключить камеру")
                }
            } else {
                engine.listener?.onEngineError("Камера не включилась")
            }
        }
    }
}
