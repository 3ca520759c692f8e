/*
 * Schema encoding variant holding one custom string; toString prints it as Custom.
 */
package app.crypto

data class CustomLabel(val v1: String) : DataTrackSchemaEncoding() {
    override fun toString(): String = "Custom(v1=$v1)"
}
