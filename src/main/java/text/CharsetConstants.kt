package text

/** The charset of strings crossing to Rust. */
object CharsetConstants {
    val DEFAULT: java.nio.charset.Charset = Charsets.UTF_8
}
