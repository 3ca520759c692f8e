/*
 * Declares what the Kotlin side calls on each bound manager and stream writer, and what it must
 * implement for Rust to call back. The managers take raw packets and signalling responses as byte
 * arrays. Delegates hear of opened or closed streams, published tracks, and outgoing packets or
 * signal requests. Members marked suspend can only be called from a coroutine.
 */
package io.livekit.uniffi

// Method sets of the livekit_uniffi objects, and the delegates Rust calls back.

interface IncomingDataStreamManagerInterface {
    suspend fun openStreamCount(): ULong
    fun abortAllStreams()
    fun abortStreamsFrom(identity: String)
    /**
     * The encryption type is passed separately from the packet bytes.
     */
    fun handlePacketReceived(packet: ByteArray, encryptionType: EncryptionType)
}

interface OutgoingDataStreamManagerInterface {
    suspend fun sendBytes(bytes: ByteArray, options: StreamByteOptions): ByteStreamInfo
    suspend fun sendFile(path: String, options: StreamByteOptions): ByteStreamInfo
    suspend fun sendText(text: String, options: StreamTextOptions): TextStreamInfo
    suspend fun streamBytes(options: StreamByteOptions): ByteStreamWriter
    suspend fun streamText(options: StreamTextOptions): TextStreamWriter
}

interface TextStreamWriterInterface {
    fun info(): TextStreamInfo
    suspend fun isOpen(): Boolean
    suspend fun write(text: String)
    suspend fun closeStream()
    suspend fun closeWithReason(reason: String)
}

interface RemoteDataTrackManagerInterface {
    fun handlePacketReceived(packet: ByteArray)
    fun handleSfuJoinResponse(res: ByteArray)
    fun handleSfuParticipantUpdate(res: ByteArray, localParticipantIdentity: String)
    fun handleSubscriberHandles(res: ByteArray)
    fun resendSubscriptionUpdates()
}

interface IncomingDataStreamManagerDelegate {
    fun onByteStreamOpened(reader: ByteStreamReader, identity: String)
    fun onTextStreamOpened(reader: TextStreamReader, identity: String)
    fun onStreamClosed(streamId: String, identity: String)
}

interface OutgoingDataStreamManagerDelegate {
    /**
     * The one delegate method that suspends, so an implementation may await work before it
     * returns.
     */
    suspend fun onPacketsAvailable(packets: List<ByteArray>)
}

interface RemoteParticipantRegistryDelegate {
    /**
     * Rust queries these by identity, so an implementation answers from its own record of remote
     * participants.
     */
    fun remoteClientProtocol(identity: String): Int
    fun remoteCapabilities(identity: String): List<ClientCapability>
    fun remoteIdentities(): List<String>
}

interface LocalDataTrackManagerDelegate {
    fun onSignalRequest(request: ByteArray)
    fun onPacketsAvailable(packets: List<ByteArray>)
}

interface RemoteDataTrackManagerDelegate {
    fun onSignalRequest(request: ByteArray)
    fun onTrackPublished(track: RemoteDataTrack)
    fun onTrackUnpublished(sid: String)
}
