/*
 * Orders comparables ascending when direction is 0 and descending for any other direction, by
 * swapping the operands.
 */
package app.sort

import java.util.Comparator

class OrderComparator : java.util.Comparator<Comparable<Any>> {
	val direction: Int

	constructor(direction: Int) {
		this.direction = direction
	}

	override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
		return when (direction) {
			0 -> a.compareTo(b)
			else -> b.compareTo(a)
		}
	}

	/**
	 * Returns a shared instance instead of allocating: direction 0 gives reversed, and any other
	 * direction, such as 5, gives natural.
	 */
	override fun reversed(): Comparator<Comparable<Any>> {
		return when (direction) {
			0 -> reversed
			else -> natural
		}
	}

	companion object {
		/**
		 * Ascending (natural order).
		 */
		val natural: Comparator<Comparable<Any>> = OrderComparator(0)

		/**
		 * Descending (reverse order).
		 */
		val reversed: Comparator<Comparable<Any>> = OrderComparator(1)
	}
}
