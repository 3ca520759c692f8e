/*
 * Tests this package's own context combination. plus replaces an element that has the same key and
 * keeps the interceptor at the head. minusKey collapses the context down to a single element or
 * the empty context. Equality and hashing do not depend on the order the elements were added.
 */
package coroutine.context

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CombinedContextTest {
    private class Name(val name: String) : AbstractCoroutineContextElement(Name) {
        companion object Key : CoroutineContext.Key<Name>
        override fun toString() = name
    }

    private class Id(val id: Int) : AbstractCoroutineContextElement(Id) {
        companion object Key : CoroutineContext.Key<Id>
        override fun toString() = "#$id"
    }

    private object Interceptor : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        override fun <T> interceptContinuation(continuation: Continuation<T>) = continuation
        /**
         * Both supertypes provide get and minusKey, so the test pins them to the element base
         * class.
         */
        override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
            super<AbstractCoroutineContextElement>.get(key)
        override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
            super<AbstractCoroutineContextElement>.minusKey(key)
        override fun toString() = "I"
    }

    @Test
    fun plusReplacesSameKeyAndKeepsInterceptorAtHead() {
        // Name("b") replaces Name("a"), leaving three elements: the name, the id and the
        // interceptor.
        val ctx = Name("a") + Interceptor + Id(1) + Name("b")
        assertEquals("b", ctx[Name]!!.name)
        assertEquals(1, ctx[Id]!!.id)
        assertSame(Interceptor, (ctx as CombinedContext).element)
        // toString lists the interceptor last, as [#1, b, I], even though it sits in the head
        // element.
        assertEquals("[#1, b, I]", ctx.toString())
        assertEquals(3, ctx.fold(0) { n, _ -> n + 1 })
    }

    @Test
    fun minusKeyCollapsesAndEqualsIgnoresOrder() {
        val a = Name("a")
        val id = Id(2)
        val ctx = a + id
        // Removing one of two elements yields the remaining element itself, not a one-element
        // combination.
        assertSame(a, ctx.minusKey(Id))
        assertSame(EmptyCoroutineContext, ctx.minusKey(Id).minusKey(Name))
        // Removing an absent key returns the same instance, not a copy.
        assertSame(ctx, ctx.minusKey(ContinuationInterceptor))
        // id + a equals a + id, and the hash codes match too.
        assertEquals(ctx, id + a)
        assertEquals(ctx.hashCode(), (id + a).hashCode())
    }
}
