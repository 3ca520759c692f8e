package handles

import errors.InternalException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Maps handles to Kotlin objects handed to Rust. Handles are odd (the low bit marks a
 * foreign-side handle; Rust hands out even ones) and never reused.
 */
class HandleMap<T : Any>(initialCapacity: Int = 16) {
    val map: ConcurrentHashMap<Long, T> = ConcurrentHashMap(initialCapacity)
    private val counter = AtomicLong(1L)

    fun insert(obj: T): Long {
        // Starts at 1 and steps by 2, so handles run 1, 3, 5 and stay odd; the counter never
        // resets.
        val handle = counter.getAndAdd(2L)
        map.put(handle, obj)
        return handle
    }

    /** A new handle to the same object; each handle is removed on its own. */
    fun clone(handle: Long): Long = insert(get(handle))

    /**
     * An unknown or already removed handle throws instead of returning null.
     */
    fun get(handle: Long): T =
        map.get(handle) ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    /**
     * A second remove of the same handle throws.
     */
    fun remove(handle: Long): T =
        map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}
