/*
 * Exercises the generated Kotlin bindings for data tracks from end to end. A remote track manager
 * is fed hand-built wire messages, and foreign delegates and encryption providers are passed into
 * native code and called back through it. Record converters are lowered and then lifted again.
 * Messages are built with wire and the write helpers, so each test's bytes spell out the layout
 * the bindings expect. The Tracks and Decryptor doubles only record what reaches them, and the
 * assertions read those records once each call returns. Each failure is checked by catching the
 * specific exception subclass it lifts to.
 */
package io.livekit.uniffi

import api.EncryptionError
import api.StringError
import app.crypto.CustomLabel
import app.crypto.DecryptionProvider
import app.crypto.EncryptedPayload
import app.crypto.PayloadEncryptor
import app.crypto.Wide
import encoding.Label3
import java.util.Collections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import uniffi.livekit_datatrack.EncryptedDataConverter
import uniffi.livekit_datatrack.EncryptionProviderHandle
import uniffi.livekit_datatrack.EncryptionProviderHandleConverter
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus
import uniffi.livekit_uniffi.NativeLibrary
import uniffi.livekit_uniffi.wire
import uniffi.livekit_uniffi.writeBytesWithLength
import uniffi.livekit_uniffi.writeString

/** Data tracks and the E2EE providers through the bindings and the stand-in. */
class DataTracksTest {
    /**
     * Records each callback as a short text in arrival order. Signal requests are logged by size
     * only, so tests compare byte counts rather than contents.
     */
    private class Tracks : RemoteDataTrackManagerDelegate {
        val log = Collections.synchronizedList(mutableListOf<String>())
        override fun onSignalRequest(request: ByteArray) { log += "signal ${request.size}" }
        /**
         * Each announced track is closed at once; only the "published" entry is used by the tests.
         */
        override fun onTrackPublished(track: RemoteDataTrack) { log += "published"; track.close() }
        override fun onTrackUnpublished(sid: String) { log += "unpublished $sid" }
    }

    /**
     * Records every payload with its sender and returns the payload reversed. This reversible
     * transform lets a caller tell the provider's output from its input.
     */
    private class Decryptor : DecryptionProvider {
        val seen = mutableListOf<Pair<EncryptedPayload, String>>()
        override fun decrypt(payload: EncryptedPayload, senderIdentity: String): ByteArray {
            seen += payload to senderIdentity
            return payload.payload.reversedArray()
        }
    }

    /**
     * Builds a track-list message: an int count, then for each pair the publishing identity, the
     * track sid, the name "n" and a true flag.
     */
    private fun tracks(vararg t: Pair<String, String>) =
        wire { writeInt(t.size); t.forEach { (who, sid) -> writeString(who); writeString(sid); writeString("n"); writeBoolean(true) } }

    @Test
    fun remoteManagerAnnouncesTracksSignalsAndDecryptsFrames() {
        val delegate = Tracks()
        val decryptor = Decryptor()
        val manager = RemoteDataTrackManager(delegate, decryptor)
        // The join response and the update together yield two publications and one unpublication
        // of TR_2. TR_2 is the track listed under "me", the identity passed to the update as
        // local.
        manager.handleSfuJoinResponse(tracks("bob" to "TR_1", "me" to "TR_2"))
        manager.handleSfuParticipantUpdate(tracks("bob" to "TR_1", "me" to "TR_2"), "me")
        assertEquals(listOf("published", "published", "unpublished TR_2"), delegate.log)

        // Maps subscriber handle 7 to TR_1: a count of one, then the handle and the sid it stands
        // for.
        manager.handleSubscriberHandles(wire { writeInt(1); writeInt(7); writeString("TR_1") })
        manager.resendSubscriptionUpdates()
        assertEquals("signal 12", delegate.log.last()) // one sid of 4 bytes: 4 + 4 + 4

        // A packet on handle 7 with a true flag, payload [1, 2], a 12-byte IV of nines and key
        // index 3. Handle 7 resolves to TR_1, so the decryptor sees TR_1's publisher as the
        // sender.
        manager.handlePacketReceived(wire {
            writeInt(7); writeBoolean(true); writeBytesWithLength(byteArrayOf(1, 2)); writeBytesWithLength(ByteArray(12) { 9 }); writeByte(3)
        })
        // single() also asserts that exactly one frame reached the decryptor.
        val (payload, sender) = decryptor.seen.single()
        assertArrayEquals(byteArrayOf(1, 2), payload.payload)
        assertArrayEquals(ByteArray(12) { 9 }, payload.iv)
        assertEquals(3.toUByte(), payload.keyIndex)
        assertEquals("bob", sender)
    }

    @Test
    fun signalErrorsAreLiftedToHandleSignalResponseException() {
        // A null decryptor is enough here because no packet is handled.
        val manager = RemoteDataTrackManager(Tracks(), null)
        try {
            // An empty message is refused as EmptyMessage.
            manager.handleSfuJoinResponse(ByteArray(0))
            fail()
        } catch (e: HandleSignalResponseException.EmptyMessage) {
        }
        try {
            // The int count announces 5 entries that aren't there, so this fails as Decode rather
            // than EmptyMessage.
            manager.handleSubscriberHandles(byteArrayOf(0, 0, 0, 5))
            fail()
        } catch (e: HandleSignalResponseException.Decode) {
        }
        // Lifting a buffer that holds tag 5 and a message yields InvalidName, and the message is
        // carried over as the exception's message.
        val publish = PublishExceptionExternalErrorHandler.lift(
            uniffi.livekit_net.UniffiLib.buffer(wire { writeInt(5); writeString("bad name") }))
        assertTrue(publish is api.DataTrackError.InvalidName)
        assertEquals("bad name", publish.message)
    }

    @Test
    fun rustBackedTrackDelegatesCallThroughToTheDelegateRustHolds() {
        val tracks = Tracks()
        // Lowering the Kotlin delegate and wrapping it with rustDelegate leaves native code
        // holding it. Lifting that gives back a native-backed Impl rather than the original
        // object, so the calls below cross the boundary twice.
        val remote = FfiConverterTypeRemoteDataTrackManagerDelegate.lift(
            UniffiLib.rustDelegate(FfiConverterTypeRemoteDataTrackManagerDelegate.lower(tracks)))
        assertTrue(remote is RemoteDataTrackManagerDelegateImpl)
        remote.onSignalRequest(byteArrayOf(1, 2, 3))
        remote.onTrackUnpublished("TR_9")
        // Both calls reach the original Tracks in order, and the 3-byte request is logged by its
        // size.
        assertEquals(listOf("signal 3", "unpublished TR_9"), tracks.log)

        val got = mutableListOf<String>()
        val local = FfiConverterTypeLocalDataTrackManagerDelegate.lift(UniffiLib.rustDelegate(
            FfiConverterTypeLocalDataTrackManagerDelegate.lower(object : LocalDataTrackManagerDelegate {
                override fun onSignalRequest(request: ByteArray) { got += "signal ${request.size}" }
                override fun onPacketsAvailable(packets: List<ByteArray>) { got += "packets ${packets.size}" }
            })))
        // One of the two packets is empty, and so is the signal request below, which checks that
        // zero-length arrays survive the crossing.
        local.onPacketsAvailable(listOf(byteArrayOf(1), byteArrayOf()))
        local.onSignalRequest(byteArrayOf())
        assertEquals(listOf("packets 2", "signal 0"), got)
    }

    @Test
    fun encryptionProviderThroughItsVTableWithPayloadAndErrors() {
        // Covers three outcomes. An empty payload throws the declared EncryptionError, and a
        // leading zero byte throws an undeclared IllegalStateException. Anything else comes back
        // reversed, with a zeroed 12-byte IV and key index 1.
        val encryptor = object : PayloadEncryptor {
            override fun encrypt(payload: ByteArray): EncryptedPayload {
                if (payload.isEmpty()) throw EncryptionError("nothing to encrypt")
                if (payload[0] == 0.toByte()) throw IllegalStateException("no key")
                return EncryptedPayload(payload.reversedArray(), ByteArray(12), 1u)
            }
        }
        // Rust holds the provider; Kotlin reaches it through a Rust-side handle.
        val foreign = EncryptionProviderHandleConverter.handleMap.insert(encryptor)
        // The Kotlin handle is wrapped as a native Provider, and that Provider is inserted into
        // the native library. As a result, held.encrypt goes out to native code and back into the
        // encryptor.
        val held = EncryptionProviderHandle(NativeLibrary.insert(uniffi.livekit_datatrack.UniffiLib.Provider(foreign)))
        // Input [5, 6] returns as [6, 5].
        val out = held.encrypt(byteArrayOf(5, 6))
        assertArrayEquals(byteArrayOf(6, 5), out.payload)
        assertEquals(12, out.iv.size)
        assertEquals(1.toUByte(), out.keyIndex)
        // The declared error keeps its own type after crossing both ways.
        try {
            held.encrypt(ByteArray(0))
            fail()
        } catch (e: EncryptionError) {
        }
        try {
            // An undeclared exception becomes an InternalException whose message still includes
            // the original text.
            held.encrypt(byteArrayOf(0))
            fail()
        } catch (e: InternalException) {
            assertTrue(e.message!!.contains("no key"))
        }
    }

    @Test
    fun decryptionProviderErrorsComeBackThroughItsVTable() {
        val failing = object : DecryptionProvider {
            // Every payload is refused with a StringError that names the sender identity.
            override fun decrypt(payload: EncryptedPayload, senderIdentity: String): ByteArray = throw StringError("bad key $senderIdentity")
        }
        val handle = uniffi.livekit_datatrack.DecryptionProviderHandleConverter.handleMap.insert(failing)
        val status = UniffiRustCallStatus()
        // Calls the decrypt entry of the vtable directly, the way native code would. It passes the
        // provider handle, the lowered payload and identity, an empty RustBuffer for the result,
        // and a status that receives the outcome.
        uniffi.livekit_datatrack.UniffiLib.decryptionProviderVTable!!.decrypt!!.callback(
            handle, EncryptedDataConverter.lower(EncryptedPayload(byteArrayOf(1), ByteArray(12), 0u)),
            io.livekit.uniffi.FfiConverterString.lower("bob"), RustBuffer(), status)
        // The exception doesn't escape the callback; it is reported as status code 1, with the
        // serialized error in error_buf whose first int is its tag.
        assertEquals(1.toByte(), status.code)
        assertEquals(1, status.error_buf.asByteBuffer()!!.getInt()) // DecryptionError tag
    }

    @Test
    fun convertersRoundTrip() {
        // The values mix booleans, strings, lists, maps, nulls and unsigned numbers, so each of
        // these field kinds passes through a converter.
        val video = VideoGrants(true, false, true, false, true, "room", "dest", true, false, true, listOf("camera"), false, true, false, true)
        val config = RoomConfiguration("r", 1u, 2u, 3u, "m", 4u, 5u, true, listOf(RoomAgentDispatch("agent", "meta", 1, "dep", mapOf("a" to "b"))))
        val claims = Claims(10UL, "iss", 20UL, "sub", "name", video, SipGrants(true, false), "sha", "meta", mapOf("x" to "y"), config)
        assertEquals(claims, FfiConverterTypeClaims.lift(FfiConverterTypeClaims.lower(claims)))
        // The 5 extra nanoseconds check that the sub-second part of the duration survives, not
        // only the whole seconds.
        val token = TokenOptions(ttl = java.time.Duration.ofSeconds(60, 5), videoGrants = video, identity = "id", attributes = mapOf())
        assertEquals(token, FfiConverterTypeTokenOptions.lift(FfiConverterTypeTokenOptions.lower(token)))
        // A negative long and a null field check the signed and optional encodings.
        val text = TextStreamInfo("id", "t", -5L, null, mapOf("k" to "v"), "text/plain", OperationType.REACTION, 3, "r", listOf("a"), true, EncryptionType.GCM)
        assertEquals(text, FfiConverterTypeTextStreamInfo.lift(FfiConverterTypeTextStreamInfo.lower(text)))
        val textOptions = StreamTextOptions("t", mapOf(), listOf("bob"), null, OperationType.DELETE, null, "r", listOf(), false, true, null)
        assertEquals(textOptions, FfiConverterTypeStreamTextOptions.lift(FfiConverterTypeStreamTextOptions.lower(textOptions)))
        val byteOptions = StreamByteOptions("t", mapOf("a" to ""), listOf(), "i", "m", null, 9UL, null, "s")
        assertEquals(byteOptions, FfiConverterTypeStreamByteOptions.lift(FfiConverterTypeStreamByteOptions.lower(byteOptions)))
        // The two DataTrackInfo values cover a custom and a fixed schema label, with the last
        // field present and then absent.
        val info = DataTrackInfo("sid", "n", true, DataTrackSchemaId("s", CustomLabel("x")), Wide)
        assertEquals(info, FfiConverterTypeDataTrackInfo.lift(FfiConverterTypeDataTrackInfo.lower(info)))
        val plain = DataTrackInfo("sid", "n", false, DataTrackSchemaId("s", Label3), null)
        assertEquals(plain, FfiConverterTypeDataTrackInfo.lift(FfiConverterTypeDataTrackInfo.lower(plain)))
        // The frame is compared field by field, with the payload checked by assertArrayEquals.
        val frame = FfiConverterTypeDataTrackFrame.lift(FfiConverterTypeDataTrackFrame.lower(DataTrackFrame(byteArrayOf(1), 7UL)))
        assertArrayEquals(byteArrayOf(1), frame.payload)
        assertEquals(7UL, frame.userTimestamp)
        val error = DataStreamException.EncryptionTypeMismatch(EncryptionType.GCM, EncryptionType.CUSTOM)
        // The lifted error is cast back to its subclass, so a wrong variant fails with a
        // ClassCastException before the field check runs.
        val back = FfiConverterTypeDataStreamError.lift(FfiConverterTypeDataStreamError.lower(error)) as DataStreamException.EncryptionTypeMismatch
        assertEquals(EncryptionType.GCM to EncryptionType.CUSTOM, back.expected to back.received)

        // An encrypted payload crosses payload first, then the 12-byte IV, then the key index.
        val lowered = EncryptedDataConverter.lower(EncryptedPayload(byteArrayOf(1, 2), ByteArray(12) { 7 }, 4u))
        val buf = lowered.asByteBuffer()!!
        // The first int is 2, the length of the two-byte payload that leads the buffer.
        assertEquals(2, buf.getInt())
        val payload = EncryptedDataConverter.lift(lowered)
        assertArrayEquals(byteArrayOf(1, 2), payload.payload)
        assertArrayEquals(ByteArray(12) { 7 }, payload.iv)
        assertEquals(4.toUByte(), payload.keyIndex)
    }
}
