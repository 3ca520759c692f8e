/*
 * Frame encoding variant holding one custom string; toString prints it as Custom.
 */
package app.crypto

data class CustomName(val v1: String) : DataTrackFrameEncoding() {
    override fun toString(): String = "Custom(v1=$v1)"
}
