/*
 * Starts with every entry of initialExtras copied into its own map.
 */
package app.extras

class Extras(initialExtras: ExtrasBase = EmptyExtras) : ExtrasBase() {
	init {
		map.putAll(initialExtras.map)
	}
}
