package app.sort

import java.util.Comparator

class OrderComparator : java.util.Comparator<Comparable<Any>> {
	val direction: Int

	constructor(direction: Int) {
		this.direction = direction
	}

	override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
		// 0 sorts ascending; any other value, not only 1, sorts descending.
		return when (direction) {
			0 -> a.compareTo(b)
			else -> b.compareTo(a)
		}
	}

	/**
	 * Returns the shared companion instance for the opposite order rather than a new comparator.
	 */
	override fun reversed(): Comparator<Comparable<Any>> {
		return when (direction) {
			0 -> reversed
			else -> natural
		}
	}

	companion object {
		/**
		 * 오름차순 (자연 순서)
		 */
		val natural: Comparator<Comparable<Any>> = OrderComparator(0)

		/**
		 * 내림차순 (역순)
		 */
		val reversed: Comparator<Comparable<Any>> = OrderComparator(1)
	}
}
