package ru.brateria

/**
 * Link status for the heartbeat from the subscriber stats: "unstable" once loss, round-trip time or
 * jitter passes its limit, otherwise "connected".
 */
internal object LinkQuality {
    @JvmStatic
    fun classify(rttMs: Int, jitterMs: Int, lossPercent: Double): String {
        // Limits are inclusive: exactly 5% loss, 500 ms rtt or 60 ms jitter already counts as
        // unstable.
        return if (lossPercent >= 5.0 || rttMs >= 500 || jitterMs >= 60) "unstable" else "connected"
    }
}
