package app.crypto

data class CustomName(val v1: String) : NameBase() {
    /**
     * Prints "Custom(v1=...)" instead of the default data class name CustomName.
     */
    override fun toString(): String = "Custom(v1=$v1)"
}
