/*
 * Holds remote data track pipeline settings, with maxPartialFrames defaulting to 1.
 */
package io.livekit.uniffi

data class RemoteDataTrackPipelineOptions(
    var `maxPartialFrames`: kotlin.UInt = 1u
) {
    companion object
}
