/*
 * Immutable snapshot of link status, packet loss, round-trip time and jitter.
 */
package ru.brateria

internal data class LinkState(
    val status: String,
    val packetLoss: Double,
    val rttMs: Int,
    val jitterMs: Int,
)
