package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// A byte stream being written; its methods are not bound here.
open class ByteStreamWriter : Disposable, AutoCloseable {
    /**
     * Set by the first destroy; any later close or destroy then does nothing.
     */
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference; the handle is freed when it drops to 0.
    private val callCounter = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The cleaner frees the handle if the wrapper is dropped without close; close frees it
        // sooner.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Synchronized
    override fun close() {
        // Delegates to destroy, whose compareAndSet already turns a second close into a no-op.
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            // Starting from 1, the first destroy brings the count to 0 and frees the handle
            // through the cleaner.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Returns a new handle owned by the receiver; this object keeps its own and still frees it.
     */
    fun uniffiCloneHandle(): Long {
        // Handle 0 marks an object with no Rust side, so there is nothing to clone.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_bytestreamwriter(handle, status)
        }
    }

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Must not reference the wrapper, or the cleaner could never see it become unreachable.
         */
        override fun run() {
            // Handle 0 has no native object behind it to free.
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_bytestreamwriter(handle, status)
            }
        }
    }
}

// A byte stream being received; its methods are not bound here.
open class ByteStreamReader : Disposable, AutoCloseable {
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference; the handle is freed when it drops to 0.
    private val callCounter = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // Same lifecycle as ByteStreamWriter: the handle is freed on the first close or destroy,
        // or by the cleaner.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // Handle 0 has nothing to clone, so this throws instead of calling Rust.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_bytestreamreader(handle, status)
        }
    }

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Holds only the handle so the reader can still be collected.
         */
        override fun run() {
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_bytestreamreader(handle, status)
            }
        }
    }
}

// A text stream being received; its methods are not bound here.
open class TextStreamReader : Disposable, AutoCloseable {
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference; the handle is freed when it drops to 0.
    private val callCounter = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // The handle is freed once, on the first close or destroy or when the cleaner runs.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // A NoHandle object cannot be cloned; the check keeps 0 from reaching Rust.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_textstreamreader(handle, status)
        }
    }

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Capturing the handle rather than the reader keeps the reader collectable.
         */
        override fun run() {
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_textstreamreader(handle, status)
            }
        }
    }
}

// Queue of streams opened on a polled incoming manager; its methods are not bound here.
open class IncomingStreamQueue : Disposable, AutoCloseable {
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference; the handle is freed when it drops to 0.
    private val callCounter = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // The new queue owns this handle until the first destroy or the cleaner frees it.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // Throws rather than cloning when the handle is 0.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_incomingstreamqueue(handle, status)
        }
    }

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * A 0 handle skips the native free, since no queue was ever created for it.
         */
        override fun run() {
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_incomingstreamqueue(handle, status)
            }
        }
    }
}

// Queue of packets of a polled outgoing manager; its methods are not bound here.
open class OutgoingPacketQueue : Disposable, AutoCloseable {
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference; the handle is freed when it drops to 0.
    private val callCounter = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // The new queue owns this handle until the first destroy or the cleaner frees it.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // Throws rather than cloning when the handle is 0.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_outgoingpacketqueue(handle, status)
        }
    }

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs at most through the cleaner, holding only the handle.
         */
        override fun run() {
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_outgoingpacketqueue(handle, status)
            }
        }
    }
}

// Manager of the local data tracks; its methods are not bound here.
open class LocalDataTrackManager : Disposable, AutoCloseable {
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference; the handle is freed when it drops to 0.
    private val callCounter = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // The manager owns this handle; close, destroy or the cleaner releases it.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // Guard against cloning a NoHandle manager.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_localdatatrackmanager(handle, status)
        }
    }

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Handle-only capture lets the manager itself be collected.
         */
        override fun run() {
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_localdatatrackmanager(handle, status)
            }
        }
    }
}

// A published local data track; its methods are not bound here.
open class LocalDataTrack : Disposable, AutoCloseable {
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference; the handle is freed when it drops to 0.
    private val callCounter = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // The track owns this handle; close, destroy or the cleaner releases it.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // Guard against cloning a NoHandle track.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_localdatatrack(handle, status)
        }
    }

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Handle-only capture lets the track itself be collected.
         */
        override fun run() {
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_localdatatrack(handle, status)
            }
        }
    }
}

// A data track published by a remote participant; its methods are not bound here.
open class RemoteDataTrack : Disposable, AutoCloseable {
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference; the handle is freed when it drops to 0.
    private val callCounter = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // The remote track owns this handle; close, destroy or the cleaner releases it.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // Guard against cloning a NoHandle track.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_remotedatatrack(handle, status)
        }
    }

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Handle-only capture lets the remote track itself be collected.
         */
        override fun run() {
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_remotedatatrack(handle, status)
            }
        }
    }
}

// Frames received on a subscribed data track; its methods are not bound here.
open class DataTrackStream : Disposable, AutoCloseable {
    private val wasDestroyed = AtomicBoolean(false)

    // The object's own reference; the handle is freed when it drops to 0.
    private val callCounter = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // The stream owns this handle; close, destroy or the cleaner releases it.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Synchronized
    override fun close() {
        destroy()
    }

    override fun destroy() {
        // Only the first call drops the object's own reference.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // Guard against cloning a NoHandle stream.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_datatrackstream(handle, status)
        }
    }

    // Frees the native object; holds only the handle, never the wrapper.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Handle-only capture lets the stream itself be collected.
         */
        override fun run() {
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_datatrackstream(handle, status)
            }
        }
    }
}
