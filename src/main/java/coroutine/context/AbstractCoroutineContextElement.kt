/*
 * Makes one context element behave as a one-entry context: lookup and removal match only its own
 * key, and folding visits only itself. Plus folds the other context into this one element by
 * element, so a later element replaces any earlier one with the same key. A
 * ContinuationInterceptor, when present, is rebuilt as the head node, which lookup reaches first.
 */
package coroutine.context

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class AbstractCoroutineContextElement(
    override val key: CoroutineContext.Key<*>
) : CoroutineContext.Element {
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(initial, this)

    @Suppress("UNCHECKED_CAST")
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        if (this.key == key) this as E else null

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (this.key == key) EmptyCoroutineContext else this

    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) this else context.fold<CoroutineContext>(this) { acc, element ->
            val removed = acc.minusKey(element.key)
            if (removed === EmptyCoroutineContext) element
            else {
                // Concatenate: interceptor last if present
                val interceptor =
                    removed[ContinuationInterceptor]
                if (interceptor == null) CombinedContext(element, removed)
                else {
                    // Takes the interceptor out so it can be put back in front of the new element.
                    val left = removed.minusKey(ContinuationInterceptor)
                    if (left === EmptyCoroutineContext) CombinedContext(
                        interceptor,
                        element
                    )
                    else CombinedContext(interceptor, CombinedContext(element, left))
                }
            }
        }
}
