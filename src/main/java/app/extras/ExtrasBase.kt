package app.extras

/**
 * Holds extras keyed by [Key]; [Extras] copies another instance's entries into its own map.
 */
abstract class ExtrasBase {
	/**
	 * EmptyExtras shares this mutable map, so writing to it changes the default seed.
	 */
	val map: MutableMap<Key<*>, Any?> = mutableMapOf()

	interface Key<T>
}

/**
 * Extras with no entries, the default seed.
 */
object EmptyExtras : ExtrasBase()
