// Stand-in for the livekit_uniffi native library, livekit_uniffi component: its entry points as plain
// Kotlin functions on uniffi.livekit_uniffi.NativeLibrary, in place of JNA's Native.register.
// Its Rust side is kept small: data streams travel as packets of its own format (kind, stream id,
// sender, then header / chunk / trailer fields), data tracks are announced, mapped and received in
// signal messages of its own format; delegates and providers are called through their vtables.
package io.livekit.uniffi

import com.sun.jna.Memory
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiForeignFutureResultVoid
import uniffi.livekit_net.UniffiRustCallStatus
import uniffi.livekit_uniffi.Droppable
import uniffi.livekit_uniffi.NativeLibrary
import uniffi.livekit_uniffi.RustError
import uniffi.livekit_uniffi.RustPanic
import uniffi.livekit_uniffi.getBytesWithLength
import uniffi.livekit_uniffi.getString
import uniffi.livekit_uniffi.wire
import uniffi.livekit_uniffi.writeBytesWithLength
import uniffi.livekit_uniffi.writeString
import java.io.DataOutputStream

object UniffiLib {
    val CLEANER: UniffiCleaner = UniffiJnaCleaner()

    // The foreign vtables, as registered at load.
    var incomingDelegateVTable: UniffiVTableCallbackInterfaceIncomingDataStreamManagerDelegate? = null
    var outgoingDelegateVTable: UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate? = null
    var registryDelegateVTable: UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate? = null
    var localTrackDelegateVTable: UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate? = null
    var remoteTrackDelegateVTable: UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate? = null

    /**
     * Only the vtables are registered at load; generated UniFFI bindings also check the contract
     * version and the API checksums when the library is loaded.
     */
    init {
        uniffiCallbackInterfaceIncomingDataStreamManagerDelegate.register(this)
        uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate.register(this)
        uniffiCallbackInterfaceRemoteParticipantRegistryDelegate.register(this)
        uniffiCallbackInterfaceLocalDataTrackManagerDelegate.register(this)
        uniffiCallbackInterfaceRemoteDataTrackManagerDelegate.register(this)
    }

    // ---- Rust-side objects ----

    /** A delegate held by Rust: the foreign object behind [foreignHandle], called through its vtable. */
    class Delegate(val foreignHandle: Long, val owned: Boolean = false)

    /** Wraps a foreign delegate handle as a Rust-side object, as Rust holds a delegate it was given. */
    fun rustDelegate(foreignHandle: Long): Long = NativeLibrary.insert(Delegate(foreignHandle))

    private fun delegate(handle: Long): Delegate =
        if ((handle and 1L) == 1L) Delegate(handle, owned = true) else NativeLibrary.get(handle)

    class Outgoing(val delegate: Delegate, val registry: Delegate) : Droppable {
        var streams = 0

        override fun drop() {
            freeForeign(delegate, outgoingDelegateVTable?.uniffiFree)
            freeForeign(registry, registryDelegateVTable?.uniffiFree)
        }
    }

    class TextWriter(val manager: Outgoing, val info: ByteArray, val streamId: String, val sender: String) {
        var open = true
    }

    class ByteWriter(val manager: Outgoing, val streamId: String)

    class Incoming(val delegate: Delegate) : Droppable {
        val streams = LinkedHashMap<String, String>() // stream id -> sender identity

        override fun drop() = freeForeign(delegate, incomingDelegateVTable?.uniffiFree)
    }

    class Reader(val streamId: String, val text: Boolean)

    class RemoteTracks(val delegate: Delegate, val decryption: Long?) : Droppable {
        val tracks = LinkedHashMap<String, Long>() // sid -> RemoteDataTrack handle
        val subscriberHandles = LinkedHashMap<Int, String>() // subscriber handle -> sid

        override fun drop() {
            freeForeign(delegate, remoteTrackDelegateVTable?.uniffiFree)
            decryption?.takeIf { (it and 1L) == 1L }?.let { uniffi.livekit_datatrack.UniffiLib.decryptionProviderVTable?.uniffiFree?.callback(it) }
            tracks.values.forEach { NativeLibrary.remove(it) }
        }
    }

    /** Releases a foreign delegate that the dropped object was handed (not a Rust-side one). */
    private fun freeForeign(delegate: Delegate, free: UniffiCallbackInterfaceFree?) {
        if ((delegate.foreignHandle and 1L) == 1L && delegate.owned) free?.callback(delegate.foreignHandle)
    }

    class RemoteTrack(val publisher: String, val sid: String, val name: String, val usesE2ee: Boolean) {
        var lastFrame: ByteArray? = null
    }

    // ---- buffers and calls ----

    private fun buffer(bytes: ByteArray) = uniffi.livekit_net.UniffiLib.buffer(bytes)

    private fun take(buf: RustBuffer.ByValue): ByteBuffer = uniffi.livekit_net.UniffiLib.take(buf)

    private inline fun <T> call(status: UniffiRustCallStatus, fallback: T, body: () -> T): T =
        uniffi.livekit_net.UniffiLib.call(status, fallback, body)

    private fun <T> outcome(future: Long, status: UniffiRustCallStatus, fallback: T): T =
        uniffi.livekit_net.UniffiLib.outcome(future, status, fallback)

    // Async methods consume the handle they are given (a clone).
    private fun <T> consume(handle: Long): T = NativeLibrary.get<T>(handle).also { NativeLibrary.remove(handle) }

    private fun dataStreamError(tag: Int, fields: DataOutputStream.() -> Unit = {}) =
        RustError(1, wire { writeInt(tag); fields() })

    private fun signalError(tag: Int, message: String) = RustError(1, wire { writeInt(tag); writeString(message) })

    /** Checks the status of a foreign call: a failure there is a panic here. */
    private fun checkForeign(status: UniffiRustCallStatus) {
        if (status.code != 0.toByte()) {
            val message = String(take(status.error_buf).array(), Charsets.UTF_8)
            throw RustPanic("foreign call failed: $message")
        }
    }

    private fun ByteBuffer.optional(): Boolean = get().toInt() != 0

    private fun ByteBuffer.stringMap(): Map<String, String> = (0 until getInt()).associate { getString() to getString() }

    private fun ByteBuffer.strings(): List<String> = List(getInt()) { getString() }

    private fun DataOutputStream.writeStringMap(map: Map<String, String>) {
        writeInt(map.size)
        map.forEach { (k, v) -> writeString(k); writeString(v) }
    }

    // ---- foreign delegates ----

    /** Hands packets to the foreign delegate; its PacketDeliveryError fails the send (or is passed on). */
    private fun deliverPackets(manager: Outgoing, packets: List<ByteArray>, passOnError: Boolean = false) {
        val done = CompletableFuture<UniffiRustCallStatus>()
        val complete = object : UniffiForeignFutureCompleteVoid {
            override fun callback(callbackData: Long, result: UniffiForeignFutureResultVoid.UniffiByValue) {
                done.complete(result.callStatus)
            }
        }
        val args = buffer(wire { writeInt(packets.size); packets.forEach { writeBytesWithLength(it) } })
        outgoingDelegateVTable!!.onPacketsAvailable!!.callback(
            manager.delegate.foreignHandle, args, complete, 0L, UniffiForeignFutureDroppedCallbackStruct())
        val status = done.get(10, TimeUnit.SECONDS)
        if (status.code == 1.toByte()) {
            val error = take(status.error_buf).array()
            throw if (passOnError) RustError(1, error) else dataStreamError(8) // SendFailed
        }
        checkForeign(status)
    }

    private fun packet(kind: Int, streamId: String, sender: String, fields: DataOutputStream.() -> Unit) =
        wire { writeInt(kind); writeString(streamId); writeString(sender); fields() }

    private fun remoteIdentities(registry: Delegate): List<String> {
        val status = UniffiRustCallStatus()
        val out = RustBuffer()
        registryDelegateVTable!!.remoteIdentities!!.callback(registry.foreignHandle, out, status)
        checkForeign(status)
        return take(RustBuffer.ByValue().also { it.setValue(out) }).strings()
    }

    // ---- io.livekit.uniffi entry points ----

    fun uniffi_livekit_uniffi_fn_constructor_outgoingdatastreammanager_new(delegate: Long, registry: Long, status: UniffiRustCallStatus): Long =
        call(status, 0L) { NativeLibrary.insert(Outgoing(delegate(delegate), delegate(registry))) }

    fun uniffi_livekit_uniffi_fn_constructor_incomingdatastreammanager_new(delegate: Long, value: RustBuffer.ByValue, status: UniffiRustCallStatus): Long =
        call(status, 0L) {
            take(value)
            NativeLibrary.insert(Incoming(delegate(delegate)))
        }

    fun uniffi_livekit_uniffi_fn_constructor_remotedatatrackmanager_new(delegate: Long, decryptionProvider: RustBuffer.ByValue, status: UniffiRustCallStatus): Long =
        call(status, 0L) {
            val provider = take(decryptionProvider).let { if (it.optional()) it.getLong() else null }
            NativeLibrary.insert(RemoteTracks(delegate(delegate), provider))
        }

    private fun textInfo(id: String, options: ByteBuffer, totalLength: Long?): ByteArray {
        val topic = options.getString()
        val attributes = options.stringMap()
        // The destination identities are read and then dropped, so the packets carry no recipient
        // list; the library limits delivery to those identities.
        options.strings() // destination identities
        options.optional().let { if (it) options.getString() } // id, already taken
        val operationType = if (options.optional()) options.getInt() else 1
        val version = if (options.optional()) options.getInt() else 0
        val replyTo = if (options.optional()) options.getString() else null
        val attached = options.strings()
        val generated = if (options.optional()) options.get() else 0
        return wire {
            writeString(id)
            writeString(topic)
            writeLong(System.currentTimeMillis())
            if (totalLength == null) writeByte(0) else { writeByte(1); writeLong(totalLength) }
            writeStringMap(attributes)
            writeString("text/plain")
            writeInt(operationType)
            writeInt(version)
            if (replyTo == null) writeByte(0) else { writeByte(1); writeString(replyTo) }
            writeInt(attached.size)
            attached.forEach { writeString(it) }
            writeByte(generated.toInt())
            writeInt(1) // EncryptionType.NONE
        }
    }

    /** The stream id (given or made up) and the sender of the options in [options], read ahead. */
    private fun idAndSender(manager: Outgoing, options: ByteArray, text: Boolean): Pair<String, String> {
        val buf = ByteBuffer.wrap(options)
        buf.getString(); buf.stringMap(); buf.strings()
        val id = if (buf.optional()) buf.getString() else "stream-${++manager.streams}"
        if (text) {
            if (buf.optional()) buf.getInt()
            if (buf.optional()) buf.getInt()
            if (buf.optional()) buf.getString()
            buf.strings()
            if (buf.optional()) buf.get()
        } else {
            if (buf.optional()) buf.getString()
            if (buf.optional()) buf.getString()
            if (buf.optional()) buf.getLong()
        }
        if (buf.optional()) buf.get()
        val sender = if (buf.optional()) buf.getString() else "local"
        return id to sender
    }

    private fun sendWhole(manager: Outgoing, id: String, sender: String, text: Boolean, topic: String, content: ByteArray) {
        if (remoteIdentities(manager.registry).isEmpty()) return
        // All of the content goes into a single chunk packet, however large it is; the library
        // splits the content into several chunks.
        deliverPackets(manager, listOf(
            packet(1, id, sender) { writeBoolean(text); writeString(topic) },
            packet(2, id, sender) { writeBytesWithLength(content) },
            packet(3, id, sender) { writeString("") },
        ))
    }

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_text(handle: Long, text: RustBuffer.ByValue, options: RustBuffer.ByValue): Long {
        val content = take(text).array()
        val opts = take(options).array()
        return NativeLibrary.future {
            val manager = consume<Outgoing>(handle)
            val (id, sender) = idAndSender(manager, opts, true)
            val info = textInfo(id, ByteBuffer.wrap(opts), content.size.toLong())
            sendWhole(manager, id, sender, true, ByteBuffer.wrap(opts).getString(), content)
            info
        }
    }

    private fun sendBytes(handle: Long, content: () -> ByteArray, name: String?, opts: ByteArray): Long = NativeLibrary.future {
        val manager = consume<Outgoing>(handle)
        val bytes = content()
        val (id, sender) = idAndSender(manager, opts, false)
        val buf = ByteBuffer.wrap(opts)
        val topic = buf.getString()
        val attributes = buf.stringMap()
        buf.strings()
        if (buf.optional()) buf.getString()
        val mimeType = if (buf.optional()) buf.getString() else "application/octet-stream"
        val givenName = if (buf.optional()) buf.getString() else null
        sendWhole(manager, id, sender, false, topic, bytes)
        wire {
            writeString(id)
            writeString(topic)
            writeLong(System.currentTimeMillis())
            writeByte(1); writeLong(bytes.size.toLong())
            writeStringMap(attributes)
            writeString(mimeType)
            writeString(givenName ?: name ?: "unknown")
            writeInt(1) // EncryptionType.NONE
        }
    }

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_bytes(handle: Long, bytes: RustBuffer.ByValue, options: RustBuffer.ByValue): Long {
        val content = take(bytes).getBytesWithLength()
        return sendBytes(handle, { content }, null, take(options).array())
    }

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_file(handle: Long, path: RustBuffer.ByValue, options: RustBuffer.ByValue): Long {
        val file = File(String(take(path).array(), Charsets.UTF_8))
        return sendBytes(handle, {
            if (!file.isFile) throw dataStreamError(9) { writeString("no such file: $file") } // Io
            file.readBytes()
        }, file.name, take(options).array())
    }

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_text(handle: Long, options: RustBuffer.ByValue): Long {
        val opts = take(options).array()
        return NativeLibrary.future {
            val manager = consume<Outgoing>(handle)
            val (id, sender) = idAndSender(manager, opts, true)
            deliverPackets(manager, listOf(packet(1, id, sender) { writeBoolean(true); writeString(ByteBuffer.wrap(opts).getString()) }))
            NativeLibrary.insert(TextWriter(manager, textInfo(id, ByteBuffer.wrap(opts), null), id, sender))
        }
    }

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_bytes(handle: Long, options: RustBuffer.ByValue): Long {
        val opts = take(options).array()
        return NativeLibrary.future {
            val manager = consume<Outgoing>(handle)
            val (id, sender) = idAndSender(manager, opts, false)
            deliverPackets(manager, listOf(packet(1, id, sender) { writeBoolean(false); writeString(ByteBuffer.wrap(opts).getString()) }))
            NativeLibrary.insert(ByteWriter(manager, id))
        }
    }

    fun uniffi_livekit_uniffi_fn_method_textstreamwriter_info(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue =
        call(status, RustBuffer.ByValue()) { buffer(consume<TextWriter>(handle).info) }

    fun uniffi_livekit_uniffi_fn_method_textstreamwriter_is_open(handle: Long): Long =
        NativeLibrary.future { (if (consume<TextWriter>(handle).open) 1 else 0).toByte() }

    fun uniffi_livekit_uniffi_fn_method_textstreamwriter_write(handle: Long, text: RustBuffer.ByValue): Long {
        val content = take(text).array()
        return NativeLibrary.future {
            val writer = consume<TextWriter>(handle)
            if (!writer.open) throw dataStreamError(1) // AlreadyClosed
            // Each write becomes one chunk packet holding the whole text, with no splitting by
            // size.
            deliverPackets(writer.manager, listOf(packet(2, writer.streamId, writer.sender) { writeBytesWithLength(content) }))
        }
    }

    private fun closeWriter(handle: Long, reason: String) = NativeLibrary.future {
        val writer = consume<TextWriter>(handle)
        if (!writer.open) throw dataStreamError(1) // AlreadyClosed
        writer.open = false
        deliverPackets(writer.manager, listOf(packet(3, writer.streamId, writer.sender) { writeString(reason) }))
    }

    fun uniffi_livekit_uniffi_fn_method_textstreamwriter_close(handle: Long): Long = closeWriter(handle, "")

    fun uniffi_livekit_uniffi_fn_method_textstreamwriter_close_with_reason(handle: Long, reason: RustBuffer.ByValue): Long =
        closeWriter(handle, String(take(reason).array(), Charsets.UTF_8))

    /** Opens, feeds and closes streams from packets; the delegate hears of openings and closings. */
    fun uniffi_livekit_uniffi_fn_method_incomingdatastreammanager_handle_packet_received(
        handle: Long, packet: RustBuffer.ByValue, encryptionType: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status, Unit) {
        val buf = ByteBuffer.wrap(take(packet).getBytesWithLength())
        // The encryption type is taken and ignored, so the stream packets are read the same way
        // whether or not they were encrypted.
        take(encryptionType)
        val manager = consume<Incoming>(handle)
        val kind = buf.getInt()
        val streamId = buf.getString()
        val sender = buf.getString()
        val delegate = manager.delegate.foreignHandle
        // Only header packets (kind 1) and trailer packets (kind 3) are acted on. Chunk packets
        // (kind 2) and any other kind are dropped, so an opened reader never gets content here,
        // while the library passes chunk data on to the stream's reader.
        when (kind) {
            1 -> {
                val text = buf.get().toInt() != 0
                manager.streams[streamId] = sender
                val reader = NativeLibrary.insert(Reader(streamId, text))
                val st = UniffiRustCallStatus()
                if (text) {
                    incomingDelegateVTable!!.onTextStreamOpened!!.callback(delegate, reader, buffer(sender.toByteArray()), Memory(8), st)
                } else {
                    incomingDelegateVTable!!.onByteStreamOpened!!.callback(delegate, reader, buffer(sender.toByteArray()), Memory(8), st)
                }
                checkForeign(st)
            }
            3 -> if (manager.streams.remove(streamId) != null) {
                val st = UniffiRustCallStatus()
                incomingDelegateVTable!!.onStreamClosed!!.callback(
                    delegate, buffer(streamId.toByteArray()), buffer(sender.toByteArray()), Memory(8), st)
                checkForeign(st)
            }
        }
    }

    fun uniffi_livekit_uniffi_fn_method_incomingdatastreammanager_open_stream_count(handle: Long): Long =
        NativeLibrary.future { consume<Incoming>(handle).streams.size.toLong() }

    fun uniffi_livekit_uniffi_fn_method_incomingdatastreammanager_abort_all_streams(handle: Long, status: UniffiRustCallStatus) =
        call(status, Unit) { consume<Incoming>(handle).streams.clear() }

    fun uniffi_livekit_uniffi_fn_method_incomingdatastreammanager_abort_streams_from(handle: Long, identity: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val from = String(take(identity).array(), Charsets.UTF_8)
            consume<Incoming>(handle).streams.values.removeAll { it == from }
        }

    /** A signal message: a count, then per track its publisher, sid, name and E2EE flag. */
    private fun tracksOf(res: RustBuffer.ByValue): List<RemoteTrack> {
        val buf = ByteBuffer.wrap(take(res).getBytesWithLength())
        if (!buf.hasRemaining()) throw signalError(2, "empty message")
        try {
            return List(buf.getInt()) { RemoteTrack(buf.getString(), buf.getString(), buf.getString(), buf.get().toInt() != 0) }
        } catch (e: RuntimeException) {
            throw signalError(1, "cannot decode: $e")
        }
    }

    private fun updateTracks(manager: RemoteTracks, tracks: List<RemoteTrack>) {
        val delegate = manager.delegate.foreignHandle
        for (sid in manager.tracks.keys.toList() - tracks.map { it.sid }.toSet()) {
            NativeLibrary.remove(manager.tracks.remove(sid)!!)
            val st = UniffiRustCallStatus()
            remoteTrackDelegateVTable!!.onTrackUnpublished!!.callback(delegate, buffer(sid.toByteArray()), Memory(8), st)
            checkForeign(st)
        }
        for (track in tracks.filter { it.sid !in manager.tracks }) {
            manager.tracks[track.sid] = NativeLibrary.insert(track)
            val st = UniffiRustCallStatus()
            remoteTrackDelegateVTable!!.onTrackPublished!!.callback(delegate, NativeLibrary.insert(track), Memory(8), st)
            checkForeign(st)
        }
    }

    fun uniffi_livekit_uniffi_fn_method_remotedatatrackmanager_handle_sfu_join_response(handle: Long, res: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val manager = consume<RemoteTracks>(handle)
            updateTracks(manager, tracksOf(res))
        }

    fun uniffi_livekit_uniffi_fn_method_remotedatatrackmanager_handle_sfu_participant_update(
        handle: Long, res: RustBuffer.ByValue, localParticipantIdentity: RustBuffer.ByValue, status: UniffiRustCallStatus,
    ) = call(status, Unit) {
        val local = String(take(localParticipantIdentity).array(), Charsets.UTF_8)
        val manager = consume<RemoteTracks>(handle)
        updateTracks(manager, tracksOf(res).filter { it.publisher != local })
    }

    /** A count, then per subscription its subscriber handle and the track sid. */
    fun uniffi_livekit_uniffi_fn_method_remotedatatrackmanager_handle_subscriber_handles(handle: Long, res: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val buf = ByteBuffer.wrap(take(res).getBytesWithLength())
            if (!buf.hasRemaining()) throw signalError(2, "empty message")
            val manager = consume<RemoteTracks>(handle)
            try {
                repeat(buf.getInt()) { manager.subscriberHandles[buf.getInt()] = buf.getString() }
            } catch (e: RuntimeException) {
                throw signalError(1, "cannot decode: $e")
            }
        }

    /** Asks the delegate to signal the subscriptions again: a count, then the subscribed sids. */
    fun uniffi_livekit_uniffi_fn_method_remotedatatrackmanager_resend_subscription_updates(handle: Long, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val manager = consume<RemoteTracks>(handle)
            val sids = manager.subscriberHandles.values.toList()
            val st = UniffiRustCallStatus()
            remoteTrackDelegateVTable!!.onSignalRequest!!.callback(
                manager.delegate.foreignHandle, buffer(wire { writeBytesWithLength(wire { writeInt(sids.size); sids.forEach { writeString(it) } }) }), Memory(8), st)
            checkForeign(st)
        }

    /**
     * A frame packet: subscriber handle, E2EE flag, payload, then the IV and key index when
     * encrypted; encrypted frames are decrypted through the manager's provider.
     */
    fun uniffi_livekit_uniffi_fn_method_remotedatatrackmanager_handle_packet_received(handle: Long, packet: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val buf = ByteBuffer.wrap(take(packet).getBytesWithLength())
            val manager = consume<RemoteTracks>(handle)
            val sid = manager.subscriberHandles[buf.getInt()] ?: return@call
            val track = NativeLibrary.get<RemoteTrack>(manager.tracks[sid] ?: return@call)
            val encrypted = buf.get().toInt() != 0
            val payload = buf.getBytesWithLength()
            track.lastFrame = if (!encrypted) payload else {
                val provider = manager.decryption ?: return@call
                val foreign = if ((provider and 1L) == 1L) provider else NativeLibrary.get<uniffi.livekit_datatrack.UniffiLib.Provider>(provider).foreignHandle
                val iv = buf.getBytesWithLength()
                val keyIndex = buf.get()
                uniffi.livekit_datatrack.UniffiLib.decrypt(foreign, wire {
                    writeBytesWithLength(payload); writeBytesWithLength(iv); writeByte(keyIndex.toInt())
                }, track.publisher)
            }
        }

    // Rust-side delegates forward to the foreign delegate they hold.

    fun uniffi_livekit_uniffi_fn_method_localdatatrackmanagerdelegate_on_signal_request(handle: Long, request: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val st = UniffiRustCallStatus()
            localTrackDelegateVTable!!.onSignalRequest!!.callback(consume<Delegate>(handle).foreignHandle, request, Memory(8), st)
            checkForeign(st)
        }

    fun uniffi_livekit_uniffi_fn_method_localdatatrackmanagerdelegate_on_packets_available(handle: Long, packets: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val st = UniffiRustCallStatus()
            localTrackDelegateVTable!!.onPacketsAvailable!!.callback(consume<Delegate>(handle).foreignHandle, packets, Memory(8), st)
            checkForeign(st)
        }

    fun uniffi_livekit_uniffi_fn_method_remotedatatrackmanagerdelegate_on_signal_request(handle: Long, request: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val st = UniffiRustCallStatus()
            remoteTrackDelegateVTable!!.onSignalRequest!!.callback(consume<Delegate>(handle).foreignHandle, request, Memory(8), st)
            checkForeign(st)
        }

    fun uniffi_livekit_uniffi_fn_method_remotedatatrackmanagerdelegate_on_track_published(handle: Long, track: Long, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val st = UniffiRustCallStatus()
            remoteTrackDelegateVTable!!.onTrackPublished!!.callback(consume<Delegate>(handle).foreignHandle, track, Memory(8), st)
            checkForeign(st)
        }

    fun uniffi_livekit_uniffi_fn_method_remotedatatrackmanagerdelegate_on_track_unpublished(handle: Long, sid: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val st = UniffiRustCallStatus()
            remoteTrackDelegateVTable!!.onTrackUnpublished!!.callback(consume<Delegate>(handle).foreignHandle, sid, Memory(8), st)
            checkForeign(st)
        }

    fun uniffi_livekit_uniffi_fn_method_remoteparticipantregistrydelegate_remote_client_protocol(handle: Long, identity: RustBuffer.ByValue, status: UniffiRustCallStatus): Int =
        call(status, 0) {
            val st = UniffiRustCallStatus()
            val out = IntByReference()
            registryDelegateVTable!!.remoteClientProtocol!!.callback(consume<Delegate>(handle).foreignHandle, identity, out, st)
            checkForeign(st)
            out.value
        }

    fun uniffi_livekit_uniffi_fn_method_remoteparticipantregistrydelegate_remote_capabilities(handle: Long, identity: RustBuffer.ByValue, status: UniffiRustCallStatus): RustBuffer.ByValue =
        call(status, RustBuffer.ByValue()) {
            val st = UniffiRustCallStatus()
            val out = RustBuffer()
            registryDelegateVTable!!.remoteCapabilities!!.callback(consume<Delegate>(handle).foreignHandle, identity, out, st)
            checkForeign(st)
            RustBuffer.ByValue().also { it.setValue(out) }
        }

    fun uniffi_livekit_uniffi_fn_method_remoteparticipantregistrydelegate_remote_identities(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue =
        call(status, RustBuffer.ByValue()) {
            val st = UniffiRustCallStatus()
            val out = RustBuffer()
            registryDelegateVTable!!.remoteIdentities!!.callback(consume<Delegate>(handle).foreignHandle, out, st)
            checkForeign(st)
            RustBuffer.ByValue().also { it.setValue(out) }
        }

    fun uniffi_livekit_uniffi_fn_method_incomingdatastreammanagerdelegate_on_byte_stream_opened(handle: Long, reader: Long, identity: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val st = UniffiRustCallStatus()
            incomingDelegateVTable!!.onByteStreamOpened!!.callback(consume<Delegate>(handle).foreignHandle, reader, identity, Memory(8), st)
            checkForeign(st)
        }

    fun uniffi_livekit_uniffi_fn_method_incomingdatastreammanagerdelegate_on_text_stream_opened(handle: Long, reader: Long, identity: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val st = UniffiRustCallStatus()
            incomingDelegateVTable!!.onTextStreamOpened!!.callback(consume<Delegate>(handle).foreignHandle, reader, identity, Memory(8), st)
            checkForeign(st)
        }

    fun uniffi_livekit_uniffi_fn_method_incomingdatastreammanagerdelegate_on_stream_closed(handle: Long, streamId: RustBuffer.ByValue, identity: RustBuffer.ByValue, status: UniffiRustCallStatus) =
        call(status, Unit) {
            val st = UniffiRustCallStatus()
            incomingDelegateVTable!!.onStreamClosed!!.callback(consume<Delegate>(handle).foreignHandle, streamId, identity, Memory(8), st)
            checkForeign(st)
        }

    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanagerdelegate_on_packets_available(handle: Long, packets: RustBuffer.ByValue): Long {
        val content = take(packets)
        return NativeLibrary.future {
            val delegate = consume<Delegate>(handle)
            deliverPackets(Outgoing(delegate, delegate), List(content.getInt()) { content.getBytesWithLength() }, passOnError = true)
        }
    }

    // ---- object lifetimes ----

    private fun clone(handle: Long, status: UniffiRustCallStatus): Long = call(status, 0L) { NativeLibrary.clone(handle) }

    private fun free(handle: Long, status: UniffiRustCallStatus) = call(status, Unit) { NativeLibrary.remove(handle) }

    fun uniffi_livekit_uniffi_fn_clone_incomingdatastreammanager(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_incomingdatastreammanager(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_outgoingdatastreammanager(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_outgoingdatastreammanager(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_remotedatatrackmanager(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_remotedatatrackmanager(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_textstreamwriter(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_textstreamwriter(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_bytestreamwriter(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_bytestreamwriter(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_bytestreamreader(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_bytestreamreader(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_textstreamreader(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_textstreamreader(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_incomingstreamqueue(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_incomingstreamqueue(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_outgoingpacketqueue(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_outgoingpacketqueue(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_localdatatrackmanager(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_localdatatrackmanager(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_localdatatrack(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_localdatatrack(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_remotedatatrack(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_remotedatatrack(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_datatrackstream(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_datatrackstream(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_incomingdatastreammanagerdelegate(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_incomingdatastreammanagerdelegate(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_outgoingdatastreammanagerdelegate(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_outgoingdatastreammanagerdelegate(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_localdatatrackmanagerdelegate(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_localdatatrackmanagerdelegate(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_remotedatatrackmanagerdelegate(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_remotedatatrackmanagerdelegate(h: Long, st: UniffiRustCallStatus) = free(h, st)
    fun uniffi_livekit_uniffi_fn_clone_remoteparticipantregistrydelegate(h: Long, st: UniffiRustCallStatus) = clone(h, st)
    fun uniffi_livekit_uniffi_fn_free_remoteparticipantregistrydelegate(h: Long, st: UniffiRustCallStatus) = free(h, st)

    // ---- futures ----

    fun ffi_livekit_uniffi_rust_future_poll_i8(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) =
        NativeLibrary.poll(future) { callback.callback(data, it) }
    fun ffi_livekit_uniffi_rust_future_poll_u64(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) =
        NativeLibrary.poll(future) { callback.callback(data, it) }
    fun ffi_livekit_uniffi_rust_future_poll_rust_buffer(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) =
        NativeLibrary.poll(future) { callback.callback(data, it) }
    fun ffi_livekit_uniffi_rust_future_poll_void(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) =
        NativeLibrary.poll(future) { callback.callback(data, it) }

    fun ffi_livekit_uniffi_rust_future_complete_i8(future: Long, status: UniffiRustCallStatus): Byte = outcome(future, status, 0.toByte())
    fun ffi_livekit_uniffi_rust_future_complete_u64(future: Long, status: UniffiRustCallStatus): Long = outcome(future, status, 0L)
    fun ffi_livekit_uniffi_rust_future_complete_rust_buffer(future: Long, status: UniffiRustCallStatus): RustBuffer.ByValue =
        outcome<ByteArray?>(future, status, null)?.let { buffer(it) } ?: RustBuffer.ByValue()
    fun ffi_livekit_uniffi_rust_future_complete_void(future: Long, status: UniffiRustCallStatus) {
        outcome<Any?>(future, status, null)
    }

    fun ffi_livekit_uniffi_rust_future_free_i8(future: Long) = NativeLibrary.freeFuture(future)
    fun ffi_livekit_uniffi_rust_future_free_u64(future: Long) = NativeLibrary.freeFuture(future)
    fun ffi_livekit_uniffi_rust_future_free_rust_buffer(future: Long) = NativeLibrary.freeFuture(future)
    fun ffi_livekit_uniffi_rust_future_free_void(future: Long) = NativeLibrary.freeFuture(future)

    // ---- vtables ----

    fun uniffi_livekit_uniffi_fn_init_callback_vtable_incomingdatastreammanagerdelegate(vtable: UniffiVTableCallbackInterfaceIncomingDataStreamManagerDelegate) {
        incomingDelegateVTable = vtable
    }
    fun uniffi_livekit_uniffi_fn_init_callback_vtable_outgoingdatastreammanagerdelegate(vtable: UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate) {
        outgoingDelegateVTable = vtable
    }
    fun uniffi_livekit_uniffi_fn_init_callback_vtable_remoteparticipantregistrydelegate(vtable: UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate) {
        registryDelegateVTable = vtable
    }
    fun uniffi_livekit_uniffi_fn_init_callback_vtable_localdatatrackmanagerdelegate(vtable: UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate) {
        localTrackDelegateVTable = vtable
    }
    fun uniffi_livekit_uniffi_fn_init_callback_vtable_remotedatatrackmanagerdelegate(vtable: UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate) {
        remoteTrackDelegateVTable = vtable
    }
}
