/*
 * Checks OrderComparator ordering: natural sorts ascending, reversed sorts descending, and
 * reversed() switches between the two shared instances.
 */
package app.sort

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class OrderComparatorTest {
    @Suppress("UNCHECKED_CAST")
    private fun sorted(c: Comparator<Comparable<Any>>, vararg v: Int) = v.toList().map { it as Comparable<Any> }.sortedWith(c)

    @Test
    fun sortsBothWaysAndReversedSwapsThem() {
        assertEquals(listOf(1, 2, 3), sorted(OrderComparator.natural, 3, 1, 2))
        assertEquals(listOf(3, 2, 1), sorted(OrderComparator.reversed, 3, 1, 2))
        // A comparator built with 5 sorts descending, and one built with 7 reverses to the natural
        // instance.
        assertEquals(listOf(3, 2, 1), sorted(OrderComparator(5), 1, 3, 2))
        assertSame(OrderComparator.reversed, OrderComparator.natural.reversed())
        assertSame(OrderComparator.natural, OrderComparator(7).reversed())
    }
}
