// Stand-in for the livekit_uniffi native library (liblivekit_uniffi.so, the Rust side of the
// io.livekit.uniffi and uniffi.* bindings), which cannot be had for this machine. The UniffiLib
// object of each component calls this instead of binding the library through JNA: it keeps the
// library's memory (RustBuffers), its objects (even handles), its futures and the foreign vtables
// registered with it, in plain Kotlin. Nothing is sent anywhere.
package uniffi.livekit_uniffi

import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object NativeLibrary {
    // RustBuffer memory by address, kept reachable until it is freed.
    private val memory = ConcurrentHashMap<Long, Memory>()
    private val objects = ConcurrentHashMap<Long, Any>()
    private val futures = ConcurrentHashMap<Long, Outcome>()
    // Rust hands out even handles; the foreign side's are odd.
    private val nextHandle = AtomicLong(2L)

    /** Zeroed memory of at least one byte, so a buffer's data is never null. */
    fun alloc(size: Long): Pointer {
        if (size < 0L) throw RustPanic("invalid RustBuffer size $size")
        val mem = Memory(maxOf(size, 1L))
        mem.clear()
        memory[Pointer.nativeValue(mem)] = mem
        return mem
    }

    /** Frees a buffer's memory; empty buffers (no data) are accepted. */
    fun free(data: Pointer?) {
        if (data != null && memory.remove(Pointer.nativeValue(data)) == null) {
            throw RustPanic("free of memory not allocated here")
        }
    }

    fun bytes(data: Pointer?, len: Long): ByteArray =
        if (data == null || len == 0L) ByteArray(0) else data.getByteArray(0L, len.toInt())

    fun insert(obj: Any): Long {
        val handle = nextHandle.getAndAdd(2L)
        objects[handle] = obj
        return handle
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(handle: Long): T = (objects[handle] ?: throw RustPanic("invalid handle $handle")) as T

    fun clone(handle: Long): Long = insert(get<Any>(handle))

    /** Frees a handle; an object is dropped with the last handle to it. */
    fun remove(handle: Long) {
        val obj = objects.remove(handle) ?: throw RustPanic("invalid handle $handle")
        if (obj is Droppable && objects.values.none { it === obj }) {
            obj.drop()
        }
    }

    /** Runs an async call; its future is ready at once and holds the outcome until freed. */
    fun future(body: () -> Any?): Long {
        val outcome = try {
            Outcome(body(), null)
        } catch (e: RustError) {
            Outcome(null, e)
        }
        val handle = nextHandle.getAndAdd(2L)
        futures[handle] = outcome
        return handle
    }

    /** Reports the future ready (0) through [wake]. */
    fun poll(future: Long, wake: (Byte) -> Unit) {
        // This always reports ready at once, because future ran the body when it was created. The
        // real library calls back only when the Rust future can make progress.
        wake(0)
    }

    fun complete(future: Long): Outcome =
        futures[future] ?: Outcome(null, RustPanic("invalid future $future"))

    fun freeFuture(future: Long) {
        futures.remove(future)
    }
}

class Outcome(val value: Any?, val error: RustError?)

/** An object that releases what it holds (such as foreign handles) when it is dropped. */
interface Droppable {
    fun drop()
}

/** A failed call: code 1 carries the declared error serialized in [bytes], 2 a panic message. */
open class RustError(val code: Byte, val bytes: ByteArray) : Exception()

class RustPanic(message: String) : RustError(2, message.toByteArray(Charsets.UTF_8))

/** Serializes as the bindings read: big-endian numbers, strings and bytes with a 4-byte length. */
fun wire(block: DataOutputStream.() -> Unit): ByteArray {
    val out = ByteArrayOutputStream()
    DataOutputStream(out).block()
    return out.toByteArray()
}

fun DataOutputStream.writeBytesWithLength(value: ByteArray) {
    writeInt(value.size)
    write(value)
}

fun DataOutputStream.writeString(value: String) = writeBytesWithLength(value.toByteArray(Charsets.UTF_8))

fun ByteBuffer.getBytesWithLength(): ByteArray = ByteArray(getInt()).also { get(it) }

fun ByteBuffer.getString(): String = String(getBytesWithLength(), Charsets.UTF_8)
