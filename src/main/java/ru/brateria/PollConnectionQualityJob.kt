/*
 * Calls pollSubscriberStats every 3 seconds until the coroutine is cancelled or the manager stops
 * being active.
 */
package ru.brateria

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollConnectionQualityJob(manager: LiveKitRoomManager) {
    while (isActive && manager.active) {
        manager.pollSubscriberStats()
        delay(3_000L)
    }
}
