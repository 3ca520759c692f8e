/*
 * Calls publishSpeakers every 100 ms until the coroutine is cancelled or the manager stops being
 * active.
 */
package ru.brateria

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollActiveSpeakersJob(manager: LiveKitRoomManager) {
    while (isActive && manager.active) {
        manager.publishSpeakers()
        delay(100L)
    }
}
