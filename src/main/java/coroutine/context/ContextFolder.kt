/*
 * Holds the folds shared by contexts: one joins element strings with ", " for toString, and the
 * other adds one element to an accumulated context. The adding fold replaces any entry with the
 * same key and keeps a ContinuationInterceptor at the head.
 */
package coroutine.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.ContinuationInterceptor

internal val stringFold: (String, CoroutineContext.Element) -> String =
    { acc, el -> if (acc.isEmpty()) el.toString() else "$acc, $el" }

internal val contextFold: (CoroutineContext, CoroutineContext.Element) -> CoroutineContext =
    { acc, el ->
        // Inline plus logic
        val removed = acc.minusKey(el.key)
        if (removed === EmptyCoroutineContext) el
        else {
            val interceptor = removed[ContinuationInterceptor]
            if (interceptor == null) CombinedContext(el, removed)
            else {
                val left = removed.minusKey(ContinuationInterceptor)
                // With only the interceptor left, the result is just the interceptor followed by
                // the new element.
                if (left === EmptyCoroutineContext) CombinedContext(interceptor, el)
                else CombinedContext(interceptor, CombinedContext(el, left))
            }
        }
    }
