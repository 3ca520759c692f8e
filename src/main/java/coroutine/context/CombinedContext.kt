/*
 * Stores a context as a linked list in which each node holds one element plus the context to its
 * left. Lookup walks leftward from the head. Removal rebuilds only the nodes up to the match. Plus
 * folds the added context through the shared contextFold. The size and containment helpers cast
 * the innermost left to an element, so they assume a chain never ends in an empty context.
 */
package coroutine.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

class CombinedContext(
    val element: CoroutineContext.Element,
    val left: CoroutineContext
) : CoroutineContext, Serializable {

    /**
     * Folds left first, so elements are visited from innermost to head, and the head element comes
     * last.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    @Suppress("UNCHECKED_CAST")
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        // Linked-list traversal
        var cur: CombinedContext = this
        while (true) {
            val el = cur.element.get(key)
            if (el != null) return el
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // A matching head is dropped whole by returning left; no recursion is needed because plus
        // keeps keys unique.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Returning the same instance when nothing was removed lets callers detect "no change"
            // by identity.
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) this else context.fold<CoroutineContext>(this, contextFold)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CombinedContext) return false
        val thisSize = size()
        val otherSize = other.size()
        // With equal sizes and unique keys, finding every element of this in other proves the two
        // sets are equal, whatever their order.
        if (thisSize != otherSize) return false
        return other.containsAll(this)
    }

    /**
     * Adds up element hashes along the chain, so the sum does not depend on order and stays
     * consistent with equals.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String =
        "[${fold("", stringFold)}]"
}

private fun CoroutineContext.containsElement(element: CoroutineContext.Element): Boolean =
    this[element.key] == element

private fun CoroutineContext.containsAll(context: CombinedContext): Boolean {
    var cur = context
    while (true) {
        if (!containsElement(cur.element)) return false
        val next = cur.left
        if (next is CombinedContext) {
            cur = next
        } else {
            return containsElement(next as CoroutineContext.Element)
        }
    }
}

private fun CombinedContext.size(): Int {
    var cur = this
    // Starts at 2 for this node's element plus the terminal left element; CombinedContext(A,
    // CombinedContext(B, C)) gives 3.
    var size = 2
    while (true) {
        cur = cur.left as? CombinedContext ?: return size
        size++
    }
}
