/*
 * Bundles a manager with its outgoing packet queue so that one destroy call passes both to
 * Disposable.destroy.
 */
package io.livekit.uniffi

data class PolledOutgoingDataStreamManager(
  var `manager`: OutgoingDataStreamManager, 
  var `packets`: OutgoingPacketQueue, 
) : Disposable {

  override fun destroy() {
    Disposable.destroy(
      this.`manager`,
      this.`packets`,
    )
  }

  companion object
}
