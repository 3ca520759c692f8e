/*
 * Bundles a manager with its incoming stream queue so that one destroy call passes both to
 * Disposable.destroy.
 */
package io.livekit.uniffi

data class PolledIncomingDataStreamManager(
  var `manager`: IncomingDataStreamManager, 
  var `streams`: IncomingStreamQueue, 
) : Disposable {

  override fun destroy() {
    Disposable.destroy(
      this.`manager`,
      this.`streams`,
    )
  }

  companion object
}
