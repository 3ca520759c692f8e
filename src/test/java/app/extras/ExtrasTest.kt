/*
 * Checks that building Extras from another copies the entries at that moment, so later writes to
 * the source do not reach the copy.
 */
package app.extras

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExtrasTest {
    private object Name : ExtrasBase.Key<String>

    @Test
    fun seededFromAnotherAtConstructionOnly() {
        val first = Extras()
        assertTrue(first.map.isEmpty())
        first.map[Name] = "chat"
        val copy = Extras(first)
        first.map[Name] = "changed"
        assertEquals("chat", copy.map[Name])
    }
}
