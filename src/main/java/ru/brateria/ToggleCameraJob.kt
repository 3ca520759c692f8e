/*
 * Applies the desired camera state to the local participant under cameraLock, so toggles run one
 * at a time. It then records the real state in cameraOn, refreshes the video signature and sends
 * that state to CallService. A failed enable resets the desired state to off and reports an error.
 */
package ru.brateria

import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import kotlinx.coroutines.sync.withLock

internal suspend fun LiveKitRoomManager.toggleCameraJob(current: Room) {
    cameraLock.withLock {
        // desiredCamera may change while setCameraEnabled suspends, so the starting value is kept
        // and compared after it returns.
        val wasOn = desiredCamera
        try {
            val enabled = current.localParticipant.setCameraEnabled(wasOn)
            if (wasOn && desiredCamera && enabled) {
                val track = localCameraTrack()
                // A camera that opened on the back lens is switched to the front.
                if (track?.options?.position == CameraPosition.BACK) {
                    track.switchCamera(position = CameraPosition.FRONT)
                }
                cameraOn = true
            } else if (wasOn && desiredCamera) {
                cameraOn = false
                desiredCamera = false
                listener?.onEngineError("Камера не включилась")
            } else {
                // Reached when off was requested or the wish changed mid-call; for example, off
                // then on again applies on once more and trusts its result.
                if (desiredCamera != wasOn) {
                    val enabledAgain = current.localParticipant.setCameraEnabled(desiredCamera)
                    cameraOn = desiredCamera && enabledAgain
                } else {
                    cameraOn = false
                }
            }
        } catch (t: Throwable) {
            cameraOn = false
            // An exception while turning off leaves desiredCamera as is and reports nothing.
            if (wasOn) {
                desiredCamera = false
                listener?.onEngineError("Камера не включилась")
            }
        }
        updateVideoSignature()
        CallService.sendCameraToggle(context, cameraOn)
    }
}
