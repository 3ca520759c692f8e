/*
 * Acts as the context with no elements: lookups return null, removal and fold return their input
 * unchanged, and adding a context yields that context.
 */
package coroutine.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

/**
 * Other contexts compare against this object with === to tell when a removal left nothing.
 */
object EmptyCoroutineContext : CoroutineContext, Serializable {
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        initial

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this

    override fun plus(context: CoroutineContext): CoroutineContext = context

    override fun hashCode(): Int = 0

    override fun toString(): String = "EmptyCoroutineContext"
}
