/*
 * Exercises outgoing and incoming data-stream managers end to end. Packets produced by sendText,
 * sendBytes and streamText reach the Packets delegate and are then fed into an
 * IncomingDataStreamManager, whose Events delegate logs each open and close. The Registry delegate
 * decides who the remote recipients are, and an empty list produces no packets. File and delivery
 * failures come back as DataStreamException subclasses. A Kotlin delegate lowered into Rust and
 * lifted back keeps its behaviour, including the exception it throws.
 */
package io.livekit.uniffi

import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Data streams through the bindings and the stand-in: sent by one manager, received by another. */
class DataStreamsTest {
    /**
     * Records every packet list it is given, unless failure is set, in which case it throws that
     * exception and records nothing.
     */
    private class Packets : OutgoingDataStreamManagerDelegate {
        val got: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())
        var failure: Exception? = null
        override suspend fun onPacketsAvailable(packets: List<ByteArray>) {
            failure?.let { throw it }
            got += packets
        }
    }

    private class Registry(val ids: List<String>) : RemoteParticipantRegistryDelegate {
        /**
         * The reported protocol is the identity's length, so "eve" gives 3, which the Rust-backed
         * test checks.
         */
        override fun remoteClientProtocol(identity: String) = identity.length
        override fun remoteCapabilities(identity: String) = listOf(ClientCapability.PACKET_TRAILER)
        override fun remoteIdentities() = ids
    }

    private class Events : IncomingDataStreamManagerDelegate {
        val log = Collections.synchronizedList(mutableListOf<String>())
        override fun onByteStreamOpened(reader: ByteStreamReader, identity: String) { log += "bytes from $identity" }
        override fun onTextStreamOpened(reader: TextStreamReader, identity: String) { log += "text from $identity" }
        override fun onStreamClosed(streamId: String, identity: String) { log += "closed $streamId from $identity" }
    }

    /**
     * id defaults to null; tests that need a known stream id pass one in.
     */
    private fun textOptions(id: String? = null) = StreamTextOptions(
        topic = "chat", attributes = mapOf("k" to "v"), id = id, operationType = OperationType.UPDATE, version = 2,
        replyToStreamId = null, attachedStreamIds = listOf("a1"), generated = null, compress = null, senderIdentity = "alice",
    )

    private fun byteOptions(name: String?) = StreamByteOptions(
        topic = "files", attributes = mapOf(), id = "b1", mimeType = null, name = name, totalLength = null, compress = null, senderIdentity = "alice",
    )

    @Test
    fun sentTextAndBytesReachTheDelegateAndAnIncomingManager() = runBlocking {
        val packets = Packets()
        val out = OutgoingDataStreamManager(packets, Registry(listOf("bob")))
        // "hello" is five UTF-8 bytes, hence the totalLength of 5 below.
        val info = out.sendText("hello", textOptions())
        assertEquals("chat", info.topic)
        assertEquals(5UL, info.totalLength)
        assertEquals(mapOf("k" to "v"), info.attributes)
        assertEquals(OperationType.UPDATE, info.operationType)
        assertEquals(listOf("a1"), info.attachedStreamIds)
        assertEquals(EncryptionType.NONE, info.encryptionType)
        val bytes = out.sendBytes(byteArrayOf(1, 2, 3), byteOptions("photo.jpg"))
        assertEquals("b1", bytes.id)
        assertEquals("photo.jpg", bytes.name)
        assertEquals(3UL, bytes.totalLength)
        // Three packets per stream (header, chunk and trailer, as the writer test's comment lists)
        // make six in all.
        assertEquals(6, packets.got.size)

        val events = Events()
        val incoming = IncomingDataStreamManager(events, null)
        packets.got.take(2).forEach { incoming.handlePacketReceived(it, EncryptionType.NONE) }
        // After the text header and its chunk, only that stream is open; its trailer closes it.
        assertEquals(1UL, incoming.openStreamCount())
        packets.got.drop(2).forEach { incoming.handlePacketReceived(it, EncryptionType.NONE) }
        assertEquals(0UL, incoming.openStreamCount())
        // Log order follows packet order: the text stream opens and closes before the byte stream
        // opens.
        assertEquals(
            listOf("text from alice", "closed ${info.id} from alice", "bytes from alice", "closed b1 from alice"),
            events.log,
        )
        // Destroying the managers releases the delegates Rust was handed.
        val held = FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.map.size
        out.destroy()
        incoming.destroy()
        assertEquals(held - 1, FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.map.size)
        assertFalse(FfiConverterTypeIncomingDataStreamManagerDelegate.handleMap.map.containsValue(events))
    }

    @Test
    fun nothingIsSentWithoutRemoteParticipants() = runBlocking {
        val packets = Packets()
        // With no remote identities, sendText returns without handing any packet to the delegate.
        OutgoingDataStreamManager(packets, Registry(emptyList())).sendText("x", textOptions())
        assertTrue(packets.got.isEmpty())
    }

    @Test
    fun failuresComeBackAsDataStreamExceptions() = runBlocking {
        val packets = Packets()
        val out = OutgoingDataStreamManager(packets, Registry(listOf("bob")))
        try {
            // A missing path fails with an Io error whose reason names the file.
            out.sendFile("/nonexistent/file.bin", byteOptions(null))
            fail()
        } catch (e: DataStreamException.Io) {
            assertTrue(e.reason.contains("file.bin"))
        }
        // A delegate failure during sendText surfaces as SendFailed, not as the delegate's own
        // PacketDeliveryException.
        packets.failure = PacketDeliveryException.Failed("link down")
        try {
            out.sendText("x", textOptions())
            fail()
        } catch (e: DataStreamException.SendFailed) {
        }
    }

    @Test
    fun textStreamWriterWritesAndCloses() = runBlocking {
        val packets = Packets()
        val out = OutgoingDataStreamManager(packets, Registry(listOf("bob")))
        val writer = out.streamText(textOptions("t1"))
        assertEquals("t1", writer.info().id)
        assertTrue(writer.isOpen())
        writer.write("part")
        // closeWithReason ends the stream, so a later write throws AlreadyClosed.
        writer.closeWithReason("done")
        assertFalse(writer.isOpen())
        try {
            writer.write("late")
            fail()
        } catch (e: DataStreamException.AlreadyClosed) {
        }
        val second = out.streamText(textOptions("t2"))
        second.closeStream()
        assertFalse(second.isOpen())
        assertEquals(5, packets.got.size) // header, chunk, trailer; header, trailer

        val events = Events()
        val incoming = IncomingDataStreamManager(events, 4UL)
        packets.got.forEach { incoming.handlePacketReceived(it, EncryptionType.NONE) }
        // Both streams open and close in order because each trailer arrives before the next
        // header.
        assertEquals(listOf("text from alice", "closed t1 from alice", "text from alice", "closed t2 from alice"), events.log)
        // After close, calling any method throws IllegalStateException rather than a
        // DataStreamException.
        writer.close()
        try {
            writer.isOpen()
            fail()
        } catch (e: IllegalStateException) {
        }
    }

    @Test
    fun abortingStreamsDropsThemFromTheCount() = runBlocking {
        // Three senders, two of them alice, each use a fresh manager whose single packet is the
        // stream header.
        val senders = listOf("alice", "carol", "alice").mapIndexed { i, who ->
            val packets = Packets()
            OutgoingDataStreamManager(packets, Registry(listOf("bob")))
                .streamText(textOptions("s$i").copy(senderIdentity = who))
            packets.got.single()
        }
        val incoming = IncomingDataStreamManager(Events(), null)
        senders.forEach { incoming.handlePacketReceived(it, EncryptionType.NONE) }
        assertEquals(3UL, incoming.openStreamCount())
        // Only alice's two streams are aborted, leaving carol's open.
        incoming.abortStreamsFrom("alice")
        assertEquals(1UL, incoming.openStreamCount())
        incoming.abortAllStreams()
        assertEquals(0UL, incoming.openStreamCount())
    }

    @Test
    fun rustBackedDelegatesCallThroughToTheDelegateRustHolds() = runBlocking {
        // lower hands the Kotlin Registry to Rust, and lift turns the rustDelegate result into the
        // Rust-backed implementation asserted next, so each call below crosses into Rust and back.
        val registry = FfiConverterTypeRemoteParticipantRegistryDelegate.lift(
            UniffiLib.rustDelegate(FfiConverterTypeRemoteParticipantRegistryDelegate.lower(Registry(listOf("bob", "eve")))))
        assertTrue(registry is RemoteParticipantRegistryDelegateImpl)
        assertEquals(listOf("bob", "eve"), registry.remoteIdentities())
        assertEquals(3, registry.remoteClientProtocol("eve"))
        assertEquals(listOf(ClientCapability.PACKET_TRAILER), registry.remoteCapabilities("eve"))

        val events = Events()
        val incoming = FfiConverterTypeIncomingDataStreamManagerDelegate.lift(
            UniffiLib.rustDelegate(FfiConverterTypeIncomingDataStreamManagerDelegate.lower(events)))
        incoming.onStreamClosed("s9", "carol")
        assertEquals(listOf("closed s9 from carol"), events.log)

        val packets = Packets()
        val outgoing = FfiConverterTypeOutgoingDataStreamManagerDelegate.lift(
            UniffiLib.rustDelegate(FfiConverterTypeOutgoingDataStreamManagerDelegate.lower(packets)))
        outgoing.onPacketsAvailable(listOf(byteArrayOf(4), byteArrayOf(5, 6)))
        // The second packet arrives intact, so both list order and byte contents survive the
        // crossing.
        assertArrayEquals(byteArrayOf(5, 6), packets.got[1])
        packets.failure = PacketDeliveryException.Failed("full")
        try {
            // The delegate's exception comes back through Rust with its reason "full" kept.
            outgoing.onPacketsAvailable(listOf(byteArrayOf(7)))
            fail()
        } catch (e: PacketDeliveryException.Failed) {
            assertEquals("full", e.reason)
        }
    }
}
